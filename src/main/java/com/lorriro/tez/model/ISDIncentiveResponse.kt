/*
 * Gson fills this holder from a JSON body, mapping the incentive_total key onto incentiveTotal as
 * a Double alongside targets and status.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName
import com.lorriro.tez.model.isd.Targets

data class ISDIncentiveResponse(
    @SerializedName("targets")
    var targets: List<Targets>,

    @SerializedName("incentive_total")
    var incentiveTotal: Double,

    @SerializedName("statusCode")
    var statusCode: Int,

    @SerializedName("statusMessage")
    var statusMessage: String
)
