/*
 * One Gson-parsed row that gives a group's total amount and item count, both as Doubles.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

/**
 * The defaults let missing keys read as zero.
 */
data class SalesPerformance(

    @SerializedName("group_name")
    var groupName: String = "",

    @SerializedName("total_amount")
    var totalAmount: Double = 0.0,

    @SerializedName("total_item")
    var totalItem: Double = 0.0
)
