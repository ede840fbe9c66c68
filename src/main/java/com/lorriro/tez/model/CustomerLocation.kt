/*
 * Carries one business's address, tax, contact, office and district details plus its product
 * division list, filled by Gson from the keys named in each annotation.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

/**
 * The state property accepts either "state_name" or "state"; because several parameters have no
 * default, there is no no-arg constructor, so Gson skips these null defaults.
 */
data class CustomerLocation(

    @SerializedName("business_address")
    val businessAddress: String,

    @SerializedName("business_id")
    val businessId: Int,

    @SerializedName("business_name")
    val businessName: String,

    @SerializedName("city")
    val city: String,

    @SerializedName(value = "state_name", alternate = ["state"])
    val state: String? = null,

    @SerializedName("state_id")
    val stateId: String? = null,

    @SerializedName("gst_number")
    val gstNumber: String,

    @SerializedName("gst_status")
    val gstStatus: String,

    @SerializedName("mobile_number")
    val mobileNumber: String,

    @SerializedName("office")
    val office: String,

    @SerializedName("sales_office")
    val sales_office: String?,

    @SerializedName("pin_code")
    val pinCode: String?,

    @SerializedName("district_id")
    val salesDistrictId: Int? = null,

    @SerializedName("district")
    val salesDistrict: String? = null,

    @SerializedName("industry_id")
    val industryId: String,

    @SerializedName("statusMessage")
    val statusMessage: String,

    @SerializedName("product")
    val products: List<SubDealerProductDivisionItem>
)
