/*
 * Holds one product type parsed by Gson, mapping JSON keys onto the id, name and icon fields.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

/**
 * quantity has no annotation, so it binds to a JSON key of that same name; selected stays mutable.
 */
data class ProductCategoryItem (@SerializedName("product_type_id")
                                val id:String?,
                                @SerializedName("type_name")
                                val productCategory: String?,
                                @SerializedName("image_url")
                                val productCategoryIcon: String?,
                                val quantity:Int?,
                                var selected: Boolean)
