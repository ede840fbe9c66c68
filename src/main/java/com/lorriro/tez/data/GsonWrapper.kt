/*
 * Lets subclasses serialize themselves to a JSON string with Gson.
 */
package com.lorriro.tez.data

import com.google.gson.Gson

open class GsonWrapper {
    fun toJsonString(): String {
        return Gson().toJson(this)
    }
}
