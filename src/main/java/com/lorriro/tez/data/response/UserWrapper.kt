/*
 * Pairs a user with app settings read from one response.
 */
package com.lorriro.tez.data.response

import com.google.gson.annotations.SerializedName
import com.lorriro.tez.model.AppSettings

/**
 * With null defaults, absent keys stay null.
 */
data class UserWrapper(@SerializedName("user") val user: User? = null,
                       @SerializedName("app_settings") val appSettings: AppSettings? = null)
