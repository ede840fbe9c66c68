/*
 * Carries SKU lead categories plus response status; an empty list, 0 and "" fill any argument left
 * out.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

data class LeadGeneration (
        @SerializedName("sku_categories")
        var listSKUCategoriesLead: List<SKUCategoriesLead> = emptyList(),

        @SerializedName("statusCode")
        var statusCode: Int = 0,

        @SerializedName("statusMessage")
        var statusMessage: String = ""
        )
