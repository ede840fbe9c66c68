/*
 * Gson-mapped feedback record whose fields all default to null, so a reply that lacks any key
 * still parses.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

/**
 * The created date stays the raw JSON string and is not parsed.
 */
data class Feedback(
    @SerializedName(value = "reg_no")
    val regNo: Int? = null,

    @SerializedName(value = "subject")
    val subject: String? = null,

    @SerializedName(value = "description")
    val description: String? = null,

    @SerializedName(value = "serial_number")
    val serialNumber: String? = null,

    @SerializedName(value = "id")
    val id: Int? = null,

    @SerializedName(value = "created_date")
    val createdDate: String? = null
)
