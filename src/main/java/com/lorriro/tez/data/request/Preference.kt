/*
 * Request body carrying a list of integer preferences under the "preferences" key.
 */
package com.lorriro.tez.data.request

import com.google.gson.annotations.SerializedName

data class Preference(
    @SerializedName("preferences")
    val preferences: List<Int>
)
