/*
 * Session and refresh token pair, mapped from JSON and serializable back to a JSON string.
 */
package com.lorriro.tez.data.response

import com.google.gson.annotations.SerializedName
import com.lorriro.tez.data.GsonWrapper

data class Token(
    @SerializedName("session_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String
) : GsonWrapper()
