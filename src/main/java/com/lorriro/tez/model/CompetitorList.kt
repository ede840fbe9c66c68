/*
 * Holds a Gson-mapped competitor activity in which every field is nullable and defaults to null;
 * divName builds a display label from the brand and division names.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class CompetitorList(
    @SerializedName("activity_id")
    val activityId: Int? = null,

    @SerializedName("competitor_id")
    val competitorId: String? = null,

    @SerializedName("name")
    val name: String? = null,

    @SerializedName("product_id")
    val productId: String? = null,

    @SerializedName(value = "division_name")
    val divisionName: String? = null,

    @SerializedName(value = "description")
    val description: String? = null,

    @SerializedName("created_date")
    val createdDate: String? = null,

    @SerializedName("other_brand_name")
    val otherBrandName: String? = null,

    @SerializedName(value = "activity_type")
    val activity_type: String? = null

) {

    /**
     * The label is rebuilt on each read, and it is never null.
     */
    val divName: String?
        get() = getDivNameFormatted()

    // Brand name followed by the division, which is put in parentheses when a brand name is present
    private fun getDivNameFormatted(): String?{
        // A null or empty brand becomes "", so with no brand and no division the label is ""
        // rather than null.
        var brandName = if (otherBrandName.isNullOrEmpty()) "" else otherBrandName
        if(!divisionName.isNullOrEmpty()){
            // With brand X and division Y the label is "X ( Y ) ", trailing space included, and
            // with no brand it is just "Y".
            return brandName + if (brandName.isNullOrEmpty()) divisionName else " ( $divisionName ) "
        }
        return  brandName
    }
}
