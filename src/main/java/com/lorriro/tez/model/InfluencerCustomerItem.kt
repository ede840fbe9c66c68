/*
 * Holds one influencer customer record that Gson reads from JSON, with each field mapped to its
 * key by @SerializedName. It also builds a one-line location text from the city, state and sales
 * district.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class InfluencerCustomerItem(
    @SerializedName(value = "influencer_id")
    val id: String? = "0",
    @SerializedName(value = "full_name")
    val customerName: String? = null,
    @SerializedName(value = "state", alternate = ["state_name"])
    val state: String? = null,
    @SerializedName(value = "state_id")
    val stateId: String? = null,
    @SerializedName(value = "city")
    val city: String? = null,
    @SerializedName(value = "mobile")
    val mobile: String? = null,
    @SerializedName(value = "landline")
    val phone: String? = null,
    @SerializedName(value = "pin")
    val pin: String? = null,
    @SerializedName(value = "influencer_type")
    val influencerType: String? = null,
    @SerializedName(value = "business_name")
    val businessName: String? = null,
    @SerializedName(value = "influencer_sub_type")
    val influencerSubType: String? = null,
    @SerializedName(value = "business_id")
    val businessId: Int? = null,
    @SerializedName(value = "office")
    val office: String? = null,
    @SerializedName(value = "sales_office")
    val sales_office: String? = null,
    @SerializedName(value = "district_id")
    val salesDistrictId: Int? = null,
    @SerializedName(value = "sales_district")
    val salesDistrict: String? = null,
    @SerializedName(value = "statusMessage")
    val message: String? = null,
) {
    /**
     * Recomputed on every read from the immutable fields; for example, city "Pune", state "Goa"
     * and salesDistrict "North" give "Pune, Goa ( North )".
     */
    val location: String
        get() = getLocationFormatted()


    private fun getLocationFormatted() = StringBuilder().let {
        // A null or empty city drops the city and its comma but keeps the space, so city null with
        // state "Goa" gives " Goa".
        it.append(if (city.isNullOrEmpty()) "" else "${city},").append(' ')
            .append(state).toString().run {
                when (salesDistrict.isNullOrEmpty()) {
                    true -> this
                    false -> "$this ( $salesDistrict )"
                }
            }
    }

}
