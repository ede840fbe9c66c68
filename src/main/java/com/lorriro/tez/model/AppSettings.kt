package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName
import com.lorriro.tez.data.GsonWrapper

/**
 * Settings the server sends with the user; appVersionCode is the newest published version.
 */
data class AppSettings(@SerializedName("app_version_code") val appVersionCode: Int = 0) : GsonWrapper()
