/*
 * Gson-mapped customer source record with both fields nullable.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

/**
 * The id reads from either p_source_id or source_id.
 */
data class CustomerSource(
    @SerializedName(value = "p_source_id", alternate = ["source_id"])
    val pSourceId: Int? = null,
    @SerializedName(value = "source_name")
    val sourceName: String? = null
)
