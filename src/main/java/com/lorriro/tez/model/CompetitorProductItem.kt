/*
 * Holds a Gson-mapped competitor product with a nullable id and division name, both defaulting to
 * null.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class CompetitorProductItem(
    @SerializedName("product_id")
    val productId: Int? = null,

    @SerializedName("division_name")
    val divisionName: String? = null,
)
