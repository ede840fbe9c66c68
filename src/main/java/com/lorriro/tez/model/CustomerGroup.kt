/*
 * Gson-mapped pair of a sales office id and office name, both optional.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class CustomerGroup(
    @SerializedName("sales_office_id")
    val salesOfficeId: Int? = null,
    @SerializedName("office")
    val office: String? = null
)
