/*
 * Maps a customer record read from JSON, with business ID, name, address, sales district and city.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

/**
 * Fields are non-null with no defaults, so Kotlin callers must pass all five; business ID is a
 * String here, unlike the Int in the request classes.
 */
data class Customer(
    @SerializedName("business_id")
    val businessId: String,
    @SerializedName("business_name")
    val businessName: String,
    @SerializedName("business_address")
    val businessAddress: String,
    @SerializedName("sales_district")
    val salesDistrict: String,
    @SerializedName("city")
    val city: String
)
