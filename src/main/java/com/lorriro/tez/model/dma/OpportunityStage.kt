/*
 * One opportunity stage, a numeric id with its name, read from JSON.
 */
package com.lorriro.tez.model.dma

import com.google.gson.annotations.SerializedName

data class OpportunityStage(
    @SerializedName("stage_id") val stageId: Int? = null,
    @SerializedName("stage_name") val stageName: String? = null
)
