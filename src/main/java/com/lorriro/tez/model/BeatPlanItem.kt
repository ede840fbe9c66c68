/*
 * Pairs a required customer name with a location that may be null.
 */
package com.lorriro.tez.model

data class BeatPlanItem(
    val customerName: String,
    val location: String?
)
