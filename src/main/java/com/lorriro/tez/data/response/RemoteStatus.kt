/*
 * Base response with a status message and numeric code mapped from "statusMessage" and
 * "statusCode".
 */
package com.lorriro.tez.data.response

import com.google.gson.annotations.SerializedName

open class RemoteStatus(
    @SerializedName(value = "statusMessage") val message: String,
    @SerializedName(value = "statusCode") val code: Int
)
