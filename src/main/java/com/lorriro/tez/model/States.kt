/*
 * Holds a state's name and id, mapped from JSON by Gson.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class States(
    @SerializedName("state_name")
    val stateName: String? = null,
    @SerializedName("state_id")
    val stateId: Int? = null
)
