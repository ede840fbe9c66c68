/*
 * Generic response wrapper whose single payload is read from the JSON key "data" or "user".
 */
package com.lorriro.tez.data.response

import com.google.gson.annotations.SerializedName

class Result<T> : RemoteStatus("message", 1) {
    @SerializedName(value = "data", alternate = ["user"])
    var data: T? = null
}
