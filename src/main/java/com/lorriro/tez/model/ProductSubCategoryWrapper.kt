/*
 * Gson target for a JSON object whose "listing" key holds an array of strings.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class ProductSubCategoryWrapper(
    @SerializedName("listing")
    val listing : List<String>
)
