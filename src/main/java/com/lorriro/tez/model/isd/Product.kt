/*
 * Gson-mapped product line with amount, price, net amount and group and product ids. Every field
 * has a default, so Kotlin also generates a no-argument constructor.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

data class Product(
    @SerializedName("amount")
    var amount: Double = 0.0,
    @SerializedName("group_id")
    var groupId: Int = 0,
    @SerializedName("group_name")
    var groupName: String = "",
    @SerializedName("item")
    var item: Double = 0.0,
    @SerializedName("material_description")
    var materialDescription: String? = null,
    @SerializedName("net_amount")
    var netAmount: Double = 0.0,
    @SerializedName("price")
    var price: Double = 0.0,
    @SerializedName("product_id")
    var productId: Int = 0
)
