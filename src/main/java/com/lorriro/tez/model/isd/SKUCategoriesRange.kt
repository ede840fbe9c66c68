/*
 * One Gson-parsed row that pairs a positioning label with its item total, which is kept as text.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

data class SKUCategoriesRange(

    @SerializedName("positioning")
    var positioning: String = "",

    @SerializedName("total_item")
    var totalItem: String = ""
)
