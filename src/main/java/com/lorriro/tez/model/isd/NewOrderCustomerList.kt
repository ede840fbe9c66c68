/*
 * Top-level response that wraps the order listings with a status code and message, each with a
 * default.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

data class NewOrderCustomerList(
    @SerializedName("listing")
    var listing: List<ListingX> = listOf(),
    @SerializedName("statusCode")
    var statusCode: Int = 0,
    @SerializedName("statusMessage")
    var statusMessage: String = ""
)
