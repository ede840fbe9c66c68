/*
 * Gson fills this holder from a JSON body's listing array, statusCode and statusMessage.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class ISDHygieneResponse(
    @SerializedName("listing")
    var hygieneList: ArrayList<Hygiene>,

    @SerializedName("statusCode")
    var statusCode: Int,

    @SerializedName("statusMessage")
    var statusMessage: String
)
