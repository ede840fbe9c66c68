/*
 * Pairs a product name and id with a changeable quantity that defaults to zero.
 */
package com.lorriro.tez.model

data class ProductDataCollectItem(val productName:String,val productId:String, var quantity:Int? = 0)
