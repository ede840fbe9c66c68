/*
 * One meeting outcome label with its numeric id, read from JSON.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class MeetingOutcome(
    @SerializedName("outcome") val outcome: String,
    @SerializedName("outcome_id") val outcomeId: Int
)
