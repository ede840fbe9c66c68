/*
 * Gson-mapped influencer type entry holding an id, a display name and an icon image URL, each
 * nullable.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class InfluencerItem(
    @SerializedName("influencer_type_id")
    val id: String?,
    @SerializedName("type_name")
    val influencerType: String?,
    @SerializedName("image_url")
    val influencerIcon: String?

)
