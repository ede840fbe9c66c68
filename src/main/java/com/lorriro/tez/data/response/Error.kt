/*
 * Holds an error message read from a JSON "statusMessage" field.
 */
package com.lorriro.tez.data.response

import com.google.gson.annotations.SerializedName

data class Error(@SerializedName(value = "statusMessage") val message: String)
