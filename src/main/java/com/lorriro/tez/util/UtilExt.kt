/*
 * List extensions: one collects a mutable property's value from every element into a new list, and
 * the other serializes the whole list with Gson into a JsonArray.
 */
package com.lorriro.tez.util

import com.google.gson.Gson
import com.google.gson.JsonArray
import kotlin.reflect.KMutableProperty1

fun <T, Y> List<T>.listOfField(property: KMutableProperty1<T, Y>): List<Y> {
    var list = ArrayList<Y>()
    for (index in this.indices) {
        list.add(property.get(this[index]))
    }
    return list
}

fun <T> List<T>.listToJsonArray(): JsonArray {
    val gSON = Gson()
    val jsonElement = gSON.toJsonTree(this)
    return jsonElement.asJsonArray
}
