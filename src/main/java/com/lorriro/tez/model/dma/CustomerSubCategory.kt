/*
 * A customer sub-category's id and name, both nullable, read from JSON.
 */
package com.lorriro.tez.model.dma

import com.google.gson.annotations.SerializedName

data class CustomerSubCategory(
    @SerializedName("sub_category_id") val subCategoryId: Int? = null,
    @SerializedName("sub_category_name") val subCategoryName: String? = null
)
