/*
 * Holds a Gson-parsed response: a list of SKUCategoriesRange rows along with a status code and
 * message.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so absent keys yield empty values.
 */
data class RangeGeneration(


    @SerializedName("sku_categories")
    var skuCategories: List<SKUCategoriesRange> = emptyList(),

    @SerializedName("statusCode")
    var statusCode: Int = 0,

    @SerializedName("statusMessage")
    var statusMessage: String = ""
)
