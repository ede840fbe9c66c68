/*
 * Holds one prospect record as read from JSON by Gson, each property bound to its wire key through
 * SerializedName rather than its Kotlin name. Every property is nullable and defaults to null, so
 * a key missing from the payload leaves that property null. Being a data class, it compares by all
 * of its values and can be changed only by copying.
 */
package com.lorriro.tez.model.dma

import com.google.gson.annotations.SerializedName

/**
 * Several JSON keys map to properties with different names: "state" fills stateName and
 * "sales_district" fills district. The text key "office" fills salesOffice, while the numeric key
 * "sales_office" fills salesOfficeId, so renaming either side breaks parsing. The lead_score key
 * is read as text, not as a number.
 */
data class DMAProspect(
    @SerializedName("prospect_status") val prospectStatus: String? = null,
    @SerializedName("prospect_status_reason") val prospectStatusReason: String? = null,
    @SerializedName("address") val address: String? = null,
    @SerializedName("category_name") val categoryName: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("remark") val remark: String? = null,
    @SerializedName("zip_code") val zipCode: String? = null,
    @SerializedName("lead_score") val leadScore: String? = null,
    @SerializedName("reminder_option") val reminderOption: String? = null,
    @SerializedName("category_id") val categoryId: Int? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("state") val stateName: String? = null,
    @SerializedName("sub_category_id") val subCategoryId: Int? = null,
    @SerializedName("organization") val organization: String? = null,
    @SerializedName("sales_district") val district: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("sub_category_name") val subCategoryName: String? = null,
    @SerializedName("district_id") val districtId: Int? = null,
    @SerializedName("state_id") val stateId: Int? = null,
    @SerializedName("source_id") val sourceId: Int? = null,
    @SerializedName("prospect_id") val prospectId: Int? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("source_name") val sourceName: String? = null,
    @SerializedName("office") val salesOffice: String? = null,
    @SerializedName("sales_office") val salesOfficeId: Int? = null,
    @SerializedName("distributor_id") val distributorId: Int? = null,
    @SerializedName("distributor_name") val distributorName: String? = null,
    @SerializedName("group_id") val groupId: Int? = null,
    @SerializedName("group_name") val groupName: String? = null,
    @SerializedName("division_id") val divisionId: Int? = null,
    @SerializedName("division_name") val divisionName: String? = null
)
