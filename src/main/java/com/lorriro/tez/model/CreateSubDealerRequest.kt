/*
 * Carries a sub-dealer creation request as a Gson-mapped body: products, address and pin code, GST
 * details, coordinates, and numeric IDs for user, office, district, state, customer type and
 * industry.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

/**
 * Properties are var with null defaults, so the object can be filled field by field; some JSON
 * keys differ from property names, e.g. lon is sent as "long" and industry as "industry_id".
 */
data class CreateSubDealerRequest(
    @SerializedName("product")
    var product: List<SubDealerProductDivisionItem>? = null,
    @SerializedName("address")
    var address: String? = null,
    @SerializedName("city")
    var city: String? = null,
    @SerializedName("mobileNumber")
    var mobileNumber: String? = null,
    @SerializedName("pin_code")
    var pinCode: String? = null,
    @SerializedName("office")
    var office: Int? = null,
    @SerializedName("long")
    var lon: Double? = null,
    @SerializedName("gstStatus")
    var gstStatus: String? = null,
    @SerializedName("customerTypeId")
    var customerTypeId: Int? = null,
    @SerializedName("gstNumber")
    var gstNumber: String? = null,
    @SerializedName("user_id")
    var userId: Int? = null,
    @SerializedName("district")
    var district: Int? = null,
    @SerializedName("state")
    var state: Int? = null,
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("industry_id")
    var industry: Int? = null,
    @SerializedName("lat")
    var lat: Double? = null
)
