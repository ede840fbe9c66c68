/*
 * Holds a sales office's id and name, parsed from JSON by Gson.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class SalesOffice(
    @SerializedName("sales_office_id")
    val salesOfficeId: Int? = null,
    @SerializedName("office")
    val office: String? = null,
)
