/*
 * Gson reads industry_id and industry_name into fields that are nullable and default to null.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class Industry(

	@field:SerializedName("industry_id")
	val industryId: Int? = null,

	@field:SerializedName("industry_name")
	val industryName: String? = null
)
