/*
 * Gson maps a response with optional order and business ids, and a non-null statusMessage without
 * default.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

data class CustomerCreateResponse (@SerializedName("order_id") val orderId:String? = null,
                                   @SerializedName("business_id") val businessId:String? = null,
                                   @SerializedName("statusMessage") val message:String)
