package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

/**
 * The answer to a version check.
 */
data class AppVersionCheck(@SerializedName("statusMessage") val message: String? = null)
