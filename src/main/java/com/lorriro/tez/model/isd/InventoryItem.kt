/*
 * Describes one shop's inventory entry read by Gson, plus a location string derived from city and
 * state.
 */
package com.lorriro.tez.model.isd

import com.google.gson.annotations.SerializedName
import com.lorriro.tez.model.ProductSubCategory

data class InventoryItem(
        @SerializedName("shop_name")
        val shopName: String? = null,

        @SerializedName("city")
        val city: String? = null,

        @SerializedName("state")
        val state: String? = null,

        @SerializedName("last_updated_date")
        val lastUpdated: String? = null,

        val remark: String? = null,

        val productList: ArrayList<ProductSubCategory>? =null
) {

    // Always built from city and state; the stored value is never read
    var location: String? = null
        get() = "$city, $state"
        /**
         * Declared in the class body, location stays out of equals, hashCode, toString and copy; a
         * null state yields "Pune, null".
         */
        private set

}
