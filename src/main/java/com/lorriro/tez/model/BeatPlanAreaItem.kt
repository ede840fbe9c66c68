/*
 * One planned day for one area, whose integer status maps to four states: 0 is pending, 1
 * approved, 2 completed and 3 rejected.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class BeatPlanAreaItem(
    @field:SerializedName("location_id") var locationId: String?,
    @field:SerializedName("date") var date: String?,
    @field:SerializedName("location_name") var locationName: String?,
    @field:SerializedName("reason") var reason: String?,
    @field:SerializedName("status") var status: Int?
) {
    /**
     * The states as properties too, for the screens that read them so; each is its method below.
     */
    val isApproved: Boolean @JvmName("approved") get() = isApproved()
    val isPending: Boolean @JvmName("pending") get() = isPending()
    val isRejected: Boolean @JvmName("rejected") get() = isRejected()

    /**
     * A null status, or any value outside 0 to 3, makes all four state checks false.
     */
    fun isApproved(): Boolean {
        return status != null && status == 1
    }

    /**
     * Completed (2) is checked only by this method, with no property form.
     */
    fun isCompleted(): Boolean {
        return status != null && status == 2
    }

    fun isPending(): Boolean {
        return status != null && status == 0
    }

    fun isRejected(): Boolean {
        return status != null && status == 3
    }
}
