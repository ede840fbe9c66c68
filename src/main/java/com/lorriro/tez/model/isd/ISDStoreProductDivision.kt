/*
 * Wraps a store-division listing response together with its status code and message.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

data class ISDStoreProductDivision(
    @SerializedName("listing") var listing: List<StoreDivisionListing>,

    @SerializedName("statusCode") var statusCode: Int,

    @SerializedName("statusMessage") var statusMessage: String
)
