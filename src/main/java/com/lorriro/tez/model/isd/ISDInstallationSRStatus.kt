/*
 * Gson-mapped status of an installation service request: product, address and status fields, plus
 * a response code and message.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName

data class ISDInstallationSRStatus(
    @SerializedName("SRNumber") var srNumber: String = "",
    @SerializedName("Created Date") var createdDate: String = "",
    @SerializedName("Address") var address: String = "",
    @SerializedName("Product") var product: String = "",
    @SerializedName("Model") var model: String = "",
    @SerializedName("Status") var status: String = "",
    @SerializedName("Sub_Status") var subStatus: String = "",
    @SerializedName("ssDateClosed") var ssDateClosed: String = "",
    @SerializedName("statusCode") var statusCode: Int = 0,
    @SerializedName("statusMessage") var statusMessage: String = ""
)
