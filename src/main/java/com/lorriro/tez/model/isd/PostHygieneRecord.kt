/*
 * Pairs a user, group and product; the units property is serialized under the JSON key value.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

data class PostHygieneRecord(
    @SerializedName("user_id")
    var userId: Int,
    @SerializedName("group_id")
    var groupId: String,
    @SerializedName("product_id")
    var productId: String,
    @SerializedName("value")
    var units: String
)
