/*
 * Gson-mapped record tying a user to a group and a product; group and product ids are kept as
 * strings.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

data class PostVGSalesRecord(
    @SerializedName("id")
    var id: Int,
    @SerializedName("user_id")
    var userId: Int,
    @SerializedName("group_id")
    var groupId: String,
    @SerializedName("product_id")
    var productId: String,
    @SerializedName("value")
    var units: String
)
