/*
 * Models a JSON response that Gson maps into product and influencer lists, a detail record, the
 * account/finance object, and the statusMessage and statusCode values.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class CustomerDetailDataSet(
   @SerializedName("product")
   val product: List<ProductDivisionItem>? = null,
   @SerializedName("influencer")
   val influencer: List<InfluencerCustomerItem>? = null,
   @SerializedName("detail")
   val detail: CustomerDetailItem? = null,
   @SerializedName("account/finance")
   val accounts: Accounts? = null,
   @SerializedName("statusMessage")
   var message: String,
   @SerializedName("statusCode")
   var code: Int
)
