/*
 * A DMA opportunity read from JSON: a string id, its name, and its city, state and sales district,
 * all nullable.
 */
package com.lorriro.tez.model.dma

import com.google.gson.annotations.SerializedName

data class Opportunity(
    @SerializedName("opportunity_id") val opportunityId: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("state") val state: String? = null,
    @SerializedName("sales_district") val salesDistrict: String? = null
)
