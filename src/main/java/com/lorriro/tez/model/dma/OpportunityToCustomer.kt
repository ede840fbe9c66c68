/*
 * Gson maps this class to and from JSON by the SerializedName keys, snake_case except productList.
 * Every field is nullable and defaults to null, so a missing key leaves its field null.
 */
package com.lorriro.tez.model.dma

import com.google.gson.annotations.SerializedName
import com.lorriro.tez.model.ProductListItem

data class OpportunityToCustomer(
    @SerializedName("user_id")
    val userId:Int?=null,

    @SerializedName("invoice_no")
    val invoiceNo:String?=null,

    @SerializedName("latitude")
    val latitude:Double?=null,

    @SerializedName("site")
    val Site:String?=null,

    @SerializedName("commission_amount")
    val commissionAmount:String?=null,

    @SerializedName("productList")
    val productList:List<ProductListItem>?=null,

    @SerializedName("invoice_date")
    val invoiceDate:String?=null,

    @SerializedName("longitude")
    val longitude:Double?=null
)
