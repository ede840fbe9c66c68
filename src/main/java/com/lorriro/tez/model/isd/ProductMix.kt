/*
 * Holds a Gson-parsed response: a list of SkuPerformance rows along with a status code and
 * message.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so JSON keys that are absent leave empty values.
 */
data class ProductMix(

    @SerializedName("sku_performance")
    var skuPerformance: List<SkuPerformance> = emptyList(),

    @SerializedName("statusCode")
    var statusCode: Int = 0,

    @SerializedName("statusMessage")
    var statusMessage: String = ""
)
