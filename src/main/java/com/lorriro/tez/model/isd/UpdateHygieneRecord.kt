/*
 * Holds one record's id, user, group, product and amount for JSON through Gson; the units property
 * is written under the key "value".
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

data class UpdateHygieneRecord(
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
