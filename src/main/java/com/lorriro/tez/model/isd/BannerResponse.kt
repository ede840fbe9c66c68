/*
 * Gson maps a response holding a url, status code and message; each field defaults to null.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

data class BannerResponse(
    @SerializedName("url")
    val url: String? = null,

    @SerializedName("statusCode")
    val statusCode: Int? = null,

    @SerializedName("statusMessage")
    val statusMessage: String? = null,
)
