/*
 * Holds one customer and invoice record exchanged as JSON through Gson, with each annotated
 * property bound to its snake_case key.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName
import com.lorriro.tez.model.ProductListItem

/**
 * Every property is nullable and defaults to null, so a key absent from the JSON leaves that
 * property null. productList has no SerializedName, so Gson matches it by its own name.
 * sales_office, district_id, state_id, business_id and order_id are read as integers, and the rest
 * as strings.
 */
data class ISDCustomer(
    @SerializedName("business_name") val businessName : String? = null,
    @SerializedName("city") val city : String? = null,
    @SerializedName("dob") val dob : String? = null,
    @SerializedName("invoice_no") val invoiceNo : String? = null,
    @SerializedName("office") val office : String? = null,
    @SerializedName("sales_district") val salesDistrict : String? = null,
    @SerializedName("invoice_date") val invoiceDate : String? = null,
    @SerializedName("sales_office") val salesOffice : Int? = null,
    @SerializedName("phone") val phone : String? = null,
    @SerializedName("district_id") val districtId : Int? = null,
    @SerializedName("state_id") val stateId : Int? = null,
    @SerializedName("state") val state : String? = null,
    @SerializedName("business_id") val businessId : Int? = null,
    @SerializedName("serial_no") val serialNo : String? = null,
    @SerializedName("email") val email : String? = null,
    @SerializedName("is_drafted") val is_drafted : String? = null,
    @SerializedName("order_id") val order_id : Int? = null,
    val productList : ArrayList<ProductListItem>? = null,
)
