/*
 * Gson target for a reply with a business id and an order id, both null when missing.
 */
package com.lorriro.tez.model.dma

import com.google.gson.annotations.SerializedName

data class ProspectToOpportunityResponse(
    @SerializedName("business_id")
    val businessId:Int?=null,
    @SerializedName("order_id")
    val orderId:String?=null
)
