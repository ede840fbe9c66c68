/*
 * Holds one record parsed from JSON by Gson, with each capitalised key such as "Dmbtr" mapped to
 * the lower-case property of the same letters.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is a nullable String that defaults to null, so a key missing from the JSON leaves
 * its property null. All values, numeric-looking ones included, arrive as text that callers must
 * null-check and parse before any arithmetic.
 */
data class OutstandingItem(
    @SerializedName("Spart") val spart: String? = null,
    @SerializedName("Bukrs") val bukrs: String? = null,
    @SerializedName("Ndue") val ndue: String? = null,
    @SerializedName("Dmbtr") val dmbtr: String? = null,
    @SerializedName("Ndate") val ndate: String? = null,
    @SerializedName("Amount1") val amount1: String? = null,
    @SerializedName("Daysdue") val daysdue: String? = null,
    @SerializedName("Balamt") val balamt: String? = null,
    @SerializedName("Amount2") val amount2: String? = null,
    @SerializedName("Tpart") val tpart: String? = null,
    @SerializedName("Zuonr") val zuonr: String? = null,
    @SerializedName("Amount3") val amount3: String? = null,
    @SerializedName("Amount4") val amount4: String? = null,
    @SerializedName("Amount5") val amount5: String? = null,
    @SerializedName("Amount6") val amount6: String? = null,
    @SerializedName("Busab") val busab: String? = null,
    @SerializedName("Paymt") val paymt: String? = null,
    @SerializedName("Belnr") val belnr: String? = null,
    @SerializedName("Budat") val budat: String? = null,
    @SerializedName("Balance") val balance: String? = null
)
