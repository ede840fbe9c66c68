/*
 * Serves prospects and influencers from the records. New ones get an id from newId, and every
 * create or edit form goes through prospectOf or influencerOf. These check the type, GST number,
 * mobile, pin and that the district belongs to the chosen sales office, then write into the given
 * record in place. Converting a prospect removes it from "prospects" and adds a type 2 customer
 * under the same record id. The customer's business name is a non-blank organization, or else the
 * prospect's name. It gets one product row per requested division, with that row's distributor.
 */
package com.lorriro.tez.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject

// Prospects (B2B type_id 1, B2C type_id 2), their conversion into customers, and influencers,
// kept in the customer store's "prospects", "customers" and "influencers" records
// (CustomerRoutes.kt) with the keys of ProspectBusinessItem and InfluencerCustomerItem. Lookups
// added to seed.json: customer_sources, influencer_types.

internal fun StubServer.prospectRoutes() {
    route("GET prospect") {
        mine("userId")
        val type = opt("type")?.toIntOrNull()
        ok("Prospects", "data" to page(records("prospects").filter { type == null || it["type_id"].asInt == type }
            .sortedBy { it["name"].asString.lowercase() }, "name", "organization", "city"))
    }
    route("GET prospect/profile") {
        mine("userId")
        prospect(int("prospect_id")).deepCopy().apply { addProperty("statusMessage", "Prospect profile") }
    }
    route("GET prospect/source/{id}") { mine("id"); ok("Sources", "data" to lookup("customer_sources")) }
    route("GET prospect/productList") { mine("userId"); ok("Product divisions", "data" to prospect(int("prospect_id"))["product"]) }
    route("POST prospect") {
        mine()
        val p = JsonObject().apply { addProperty("prospect_id", newId(userId)) }
        records("prospects") += prospectOf(p)
        ok("Prospect ${p["name"].asString} added")
    }
    route("PUT prospect/{prospect_id}") {
        mine()
        ok("Prospect ${prospectOf(prospect(int("prospect_id")))["name"].asString} updated")
    }
    route("POST prospect/convertAsCustomer/{prospect_id}") {
        mine()
        val p = prospect(int("prospect_id"))
        val product = (args["product"] as? JsonArray)?.map { row ->
            val div = division(row.asJsonObject["division_id"]?.asString)
            val parent = records("customers").firstOrNull { it.recordId == row.asJsonObject["product_sap_customer"]?.asInt }
                ?: fail(400, "No distributor ${row.asJsonObject["product_sap_customer"]}")
            JsonObject().apply {
                add("division_id", div["division_id"]); add("division_name", div["division_name"])
                add("product_sap_customer", parent["business_id"]); add("business_name", parent["business_name"])
            }
        }.orEmpty().ifEmpty { fail(400, "product is required") }
        // The prospect leaves the prospects and becomes a sub-dealer under the chosen distributors.
        records("prospects").remove(p)
        records("customers") += JsonObject().apply {
            addProperty("business_id", p.recordId)
            addProperty("type", 2)
            add("business_name", p["organization"]?.takeIf { it.isJsonPrimitive && it.asString.isNotBlank() } ?: p["name"])
            for ((to, from) in listOf("city" to "city", "sales_district" to "sales_district", "district_id" to "district_id",
                    "state_id" to "state_id", "state_name" to "state", "office" to "office", "sales_office" to "sales_office",
                    "business_address" to "address", "mobile_number" to "mobile", "pin_code" to "zip_code",
                    "gst_status" to "gst_status", "gst_number" to "gst_number", "industry_id" to "industry_id"))
                add(to, p[from])
            add("product", JsonArray().apply { product.forEach { add(it) } })
        }
        ok("${p["name"].asString} is now a customer")
    }

    route("GET influencer/{userId}") { mine("userId"); ok("Influencer types", "data" to lookup("influencer_types")) }
    route("GET influencer/customers/{userId}/{type}") {
        mine("userId")
        val type = pick("influencer_types", "influencer_type_id", "type")
        ok("Influencers", "data" to records("influencers").filter { it["influencer_type"] == type["type_name"] }
            .sortedBy { it["full_name"].asString.lowercase() })
    }
    route("GET influencer/profile") {
        mine("userId")
        influencer(int("influencer_id")).deepCopy().apply { addProperty("statusMessage", "Influencer profile") }
    }
    route("POST influencer") {
        mine()
        val i = JsonObject().apply { addProperty("influencer_id", newId(userId)) }
        records("influencers") += influencerOf(i)
        ok("Influencer ${i["full_name"].asString} added")
    }
    route("PUT influencer/{influencer_id}") {
        mine()
        ok("Influencer ${influencerOf(influencer(int("influencer_id")))["full_name"].asString} updated")
    }
}

private fun Req.prospect(id: Int) = records("prospects").firstOrNull { it.recordId == id } ?: fail(404, "No prospect $id")

private fun Req.influencer(id: Int) = records("influencers").firstOrNull { it.recordId == id } ?: fail(404, "No influencer $id")

private fun Req.division(id: String?) =
    server.lookup("product_divisions").firstOrNull { it["division_id"].asString == id } ?: fail(400, "No product division $id")

// The sales office, its district and the state that a form names, checked against each other.
private fun Req.place(districtKey: String, stateKey: String): Triple<JsonObject, JsonObject, JsonObject> {
    val office = pick("sales_offices", "sales_office_id", "sales_office")
    val district = pick("districts", "district_id", districtKey)
    if (district["sales_office_id"] != office["sales_office_id"]) fail(400, "The district is not in the sales office")
    return Triple(office, district, pick("states", "state_id", stateKey))
}

private fun Req.mobile(key: String) = str(key).also { if (!it.matches(Regex("\\d{10}"))) fail(400, "$key must be 10 digits") }

// Checks the prospect form's body and writes it into the prospect record `p`.
private fun Req.prospectOf(p: JsonObject): JsonObject {
    val type = int("type_id").takeIf { it == 1 || it == 2 } ?: fail(400, "type_id must be 1 (B2B) or 2 (B2C)")
    val gst = opt("gst_number")
    if (gst != null && !gst.matches(Regex("[0-9A-Z]{15}"))) fail(400, "gst_number must be 15 letters or digits")
    val (office, district, state) = place("district", "state")
    val industry = pick("industries", "industry_id", "industry_id")
    val source = pick("customer_sources", "p_source_id", "source")
    val divisions = (args["division"] as? JsonArray)?.map { division(it.asJsonObject["product_division"]?.asString) }
        .orEmpty().ifEmpty { fail(400, "division is required") }
    return p.apply {
        addProperty("type_id", type)
        for (k in listOf("name", "organization", "gst_status", "country", "address", "city", "zip_code")) addProperty(k, str(k))
        addProperty("mobile", mobile("mobile"))
        addProperty("gst_number", gst)
        addProperty("remarks", opt("remarks") ?: "")
        add("office", office["office"]); addProperty("sales_office", office["sales_office_id"].asString)
        add("sales_district", district["district"]); add("district_id", district["district_id"])
        add("state", state["state_name"]); add("state_id", state["state_id"])
        addProperty("industry_id", industry["industry_id"].asString); add("industry", industry["industry_name"])
        addProperty("source", source["p_source_id"].asString); add("source_name", source["source_name"])
        add("product", JsonArray().apply { divisions.forEach { add(it.deepCopy()) } })
        addProperty("latitude", num("latitude")); addProperty("longitude", num("longitude"))
    }
}

// Checks the influencer form's body and writes it into the influencer record `i`.
private fun Req.influencerOf(i: JsonObject): JsonObject {
    val type = pick("influencer_types", "influencer_type_id", "influencer_type_id")
    val (office, district, state) = place("district_id", "state_id")
    val dealer = records("customers").firstOrNull { it.recordId == int("business_id") } ?: fail(400, "No customer ${str("business_id")}")
    if (!str("pin").matches(Regex("\\d{6}"))) fail(400, "pin must be 6 digits")
    return i.apply {
        add("influencer_type", type["type_name"])
        addProperty("full_name", str("full_name"))
        addProperty("mobile", mobile("mobile"))
        addProperty("landline", opt("landline") ?: "")
        add("business_id", dealer["business_id"]); add("business_name", dealer["business_name"])
        add("office", office["office"]); addProperty("sales_office", office["sales_office_id"].asString)
        add("sales_district", district["district"]); add("district_id", district["district_id"])
        add("state", state["state_name"]); addProperty("state_id", state["state_id"].asString)
        addProperty("city", str("city")); addProperty("pin", str("pin"))
        addProperty("latitude", num("latitude")); addProperty("longitude", num("longitude"))
    }
}
