/*
 * Gson-mapped response carrying Listing entries with a status code and message; absent fields keep
 * empty defaults.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

data class ISDInstallationDetails(
    @SerializedName("listing") var listing: List<Listing> = emptyList(),
    @SerializedName("statusCode") var statusCode: Int = 0,
    @SerializedName("statusMessage") var statusMessage: String = ""
)
