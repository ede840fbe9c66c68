/*
 * Gson-mapped notification record whose four fields are nullable strings defaulting to null, so a
 * missing JSON key leaves its field null; the created date stays an unparsed string.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class NotificationItem(
    @SerializedName("notification_id")
    val notificationId: String? = null,
    @SerializedName("created_date")
    val createdDate: String? = null,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("message")
    val message: String? = null,
)
