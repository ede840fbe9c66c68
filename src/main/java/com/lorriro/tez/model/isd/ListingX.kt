/*
 * One order with invoice details, an integer order id and its products; every field has a default.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

data class ListingX(
    @SerializedName("invoice_date")
    var invoiceDate: String = "",
    @SerializedName("invoice_no")
    var invoiceNo: String = "",
    @SerializedName("order_id")
    var orderId: Int = 0,
    @SerializedName("productList")
    var productList: List<Product> = listOf()
)
