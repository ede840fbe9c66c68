/*
 * A customer category read from JSON, with a nullable list of sub-categories whose entries may
 * also be null.
 */
package com.lorriro.tez.model.dma

import com.google.gson.annotations.SerializedName

data class CustomerCategory(
    @SerializedName("category_id") val categoryId: Int? = null,
    @SerializedName("category_name") val categoryName: String? = null,
    @SerializedName("customer_sub_category") val customerSubCategory: List<CustomerSubCategory?>? = null
)
