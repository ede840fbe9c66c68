/*
 * Gson maps one listing's snake_case JSON keys onto three string fields, each defaulting to empty.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

data class Listing(
    @SerializedName("group_name")
    var groupName: String = "",
    @SerializedName("material_description")
    var materialDescription: String = "",
    @SerializedName("sr_code")
    var srCode: String = ""
)
