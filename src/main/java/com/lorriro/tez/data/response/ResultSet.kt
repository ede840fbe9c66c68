/*
 * Like Result, but the payload is a list read from "data" or "listing".
 */
package com.lorriro.tez.data.response

import com.google.gson.annotations.SerializedName

class ResultSet<T> : RemoteStatus("message", 1) {
    @SerializedName(value = "data", alternate = ["listing"])
    var data: List<T>? = null
}
