/*
 * Gson-mapped pair of a product list (key "product") and a user id (key "user_id"), both mutable
 * and null by default.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class ProspectConvertAsCustomer(
    @SerializedName("product")
    var product: List<SubDealerProductDivisionItem>? = null,

    @SerializedName("user_id")
    var userId: Int? = null
)
