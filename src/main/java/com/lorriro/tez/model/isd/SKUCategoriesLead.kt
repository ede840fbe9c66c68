/*
 * One Gson-parsed row that pairs a group name with its item total.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

/**
 * The item total stays text, so callers must parse it before doing arithmetic.
 */
data class SKUCategoriesLead(

    @SerializedName("group_name")
    var groupName: String = "",

    @SerializedName("total_item")
    var totalItem: String = ""
)
