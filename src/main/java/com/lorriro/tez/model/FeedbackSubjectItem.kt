/*
 * Gson-mapped feedback subject; subject uses its own field name as the JSON key.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class FeedbackSubjectItem(
    @SerializedName(value = "subject_id")
    val subjectId: Int? = null,

    val subject: String? = null
)
