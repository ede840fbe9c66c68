/*
 * Gson-mapped district entry; either field is null when its JSON key is missing.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class Districts(
    @SerializedName(value = "district")
    val district: String? = null,
    @SerializedName(value = "district_id")
    val districtId: Int? = null
)
