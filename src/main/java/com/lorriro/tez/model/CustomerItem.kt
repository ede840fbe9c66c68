/*
 * Holds one customer row parsed by Gson, mapping the business_id and business_name keys onto
 * customer-named properties.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-arg constructor and keys missing from
 * the JSON keep these defaults.
 */
data class CustomerItem(

    @SerializedName("business_id")
    val customerId: Int = 0,

    @SerializedName("business_name")
    val customerName: String = "",

    @SerializedName("sales_district")
    val district: String? = "",

    @SerializedName("city")
    val city: String? = "",

    @SerializedName("Product_division")
    val Product_division: String = "",

    @SerializedName("is_drafted")
    val is_drafted: String? = ""
)
