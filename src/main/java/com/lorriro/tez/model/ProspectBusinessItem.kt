/*
 * Holds one prospect business record read from or written as JSON by Gson, with each property
 * bound to its wire key through @SerializedName. Every parameter has a default, so Kotlin also
 * emits a no-argument constructor, and keys missing from the JSON keep these defaults. Every field
 * defaults to null except prospectId, which defaults to an empty string.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

/**
 * The key "source_name" fills source and the key "source" fills sourceId. The ids typeId,
 * districtId and stateId are Int, but industryId is a String. The key "product" fills products.
 */
data class ProspectBusinessItem(
    @SerializedName("country")
    val country: String? = null,
    @SerializedName("address")
    val address: String? = null,
    @SerializedName("city")
    val city: String? = null,
    @SerializedName("type_id")
    val typeId: Int? = null,
    @SerializedName("mobile")
    val mobile: String? = null,
    @SerializedName("source_name")
    val source: String? = null,
    @SerializedName("office")
    val office: String? = null,
    @SerializedName("sales_district")
    val salesDistrict: String? = null,
    @SerializedName("district_id")
    val districtId: Int? = null,
    @SerializedName("industry")
    val industry: String? = null,
    @SerializedName("industry_id")
    val industryId: String? = null,
    @SerializedName("source")
    val sourceId: String? = null,
    @SerializedName("zip_code")
    val zipCode: String? = null,
    @SerializedName("statusMessage")
    val statusMessage: String? = null,
    @SerializedName("sales_office")
    val salesOffice: String? = null,
    @SerializedName("phone")
    val phone: String? = null,
    @SerializedName("organization")
    val organization: String? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("gst_status")
    val gstStatus: String? = null,
    @SerializedName("gst_number")
    val gstNumber: String? = null,
    @SerializedName("state")
    val state: String? = null,
    @SerializedName("state_id")
    val stateId: Int? = null,
    @SerializedName("prospect_id")
    val prospectId: String = "",
    @SerializedName("remarks")
    val remarks: String? = null,
    @SerializedName("is_drafted")
    val is_drafted: String? = null,
    @SerializedName("product")
    val products: List<SubDealerProductDivisionItem>? = null
)
