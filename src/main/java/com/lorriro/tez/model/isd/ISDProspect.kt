/*
 * Holds one prospect record that Gson maps from snake_case JSON keys; every property is nullable
 * and defaults to null, so absent keys stay null.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName
import com.lorriro.tez.model.ProductSubCategory

/**
 * The product list has no SerializedName annotation, so Gson matches it by the property name
 * "product".
 */
data class ISDProspect(
        @SerializedName("sales_office")
        val salesOffice: Int? = null,


        @SerializedName("phone")
        val phone: String? = null,


        @SerializedName("city")
        val city: String? = null,

        @SerializedName("dob")
        val dob: String? = null,

        @SerializedName("name")
        val name: String? = null,

        @SerializedName("office")
        val office: String? = null,


        @SerializedName("district_id")
        val districtId: Int? = null,


        @SerializedName("state_id")
        val stateId: Int? = null,


        @SerializedName("state")
        val state: String? = null,


        @SerializedName("prospect_id")
        val prospectId: String? = null,


        @SerializedName("email")
        val email: String? = null,


        @SerializedName("sales_district")
        val salesDistrict: String? = null,

        val  product: ArrayList<ProductSubCategory>? =null
)
