/*
 * Plain pair of a required distributor name and an optional location.
 */
package com.lorriro.tez.model

data class DistributorItem(
    val distributor: String,
    val location: String?
)
