/*
 * Pairs a category name with its target and phase-one incentive objects; no field has a default,
 * so Kotlin callers must supply all three.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName
import com.lorriro.tez.model.CategoryTarget
import com.lorriro.tez.model.PhaseOneIncentive

data class Targets(
    @SerializedName("categoryName")
    var categoryName: String,
    @SerializedName("categoryTarget")
    var categoryTarget: CategoryTarget,
    @SerializedName("phase_one_incentive")
    var phaseOneIncentive: PhaseOneIncentive
)
