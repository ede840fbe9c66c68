/*
 * Holds a Gson-mapped competitor with its id, name and product list; each field is nullable and
 * defaults to null.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class Competitor(
    @SerializedName("competitor_id")
    val competitorId: Int? = null,

    @SerializedName("name")
    val name: String? = null,

    @SerializedName("productList")
    val competitorProduct: List<CompetitorProductItem>? = null
)
