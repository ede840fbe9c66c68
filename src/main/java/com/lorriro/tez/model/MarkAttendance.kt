package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

/**
 * The answer to a check-in or check-out.
 */
data class MarkAttendance(@SerializedName("statusMessage") val statusMessage: String)
