/*
 * Holds a Gson-mapped id, numeric status code and status message, each bound by JSON key.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

data class PostHygieneRecordResponse(
    @SerializedName("id")
    var id: Int,
    @SerializedName("statusCode")
    var statusCode: Int,
    @SerializedName("statusMessage")
    var statusMessage: String
)
