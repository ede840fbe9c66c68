/*
 * Holds the body of an order request, mapped to JSON keys by Gson annotations: user, business,
 * coordinates and the ordered products.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so callers set only what they have; Gson leaves null fields out by
 * default.
 */
data class CreateOrderRequest(
    @SerializedName("user_id")
    val userId: Int? = null,
    @SerializedName("business_id")
    val businessId: Int? = null,
    @SerializedName("lat")
    val lat: Double? = null,
    @SerializedName("lon")
    val lon: Double? = null,
    @SerializedName("productList")
    val productList: List<ProductListItem>? = null
)
