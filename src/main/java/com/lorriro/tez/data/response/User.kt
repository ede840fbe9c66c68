/*
 * Holds one user's profile, role, attendance and office details as Gson reads them from JSON, with
 * each property bound to the snake_case or mixed-case key in its annotation. Because the
 * constructor has no defaults, Gson builds it without calling it, so a missing key leaves even a
 * non-null String property null.
 */
package com.lorriro.tez.data.response

import com.google.gson.annotations.SerializedName
import com.lorriro.tez.data.GsonWrapper

/**
 * profileImageUrl is the only var, so it alone can be changed after parsing. phone is a Long, so
 * it holds digits only, with no leading zero or plus sign. pending_leave is a Float, so half days
 * such as 1.5 fit.
 */
data class User(@SerializedName("user_id") val id: Int,
                @SerializedName("role_id") val role: Int,
                @SerializedName("role_name") val roleName: String,
                @SerializedName("emp_id") val empId: String,
                @SerializedName("tl_code") val tlCode: String,
                @SerializedName("first_name") val firstName: String,
                @SerializedName("last_name") val lastName: String,
                @SerializedName("phone") val phone: Long,
                @SerializedName("email_id") val email: String,
                @SerializedName("profile_image") var profileImageUrl: String,
                @SerializedName("attendance_status") val attendanceStatus: String,
                @SerializedName("checkOut_status") val checkoutStatus: String,
                @SerializedName("reporting_person_PIC") val reportingPersonPic1: String,
                @SerializedName("reporting_person_PIC2") val reportingPersonPic2: String,
                @SerializedName("office") val salesOffice: String,
                @SerializedName("sales_office_id") val salesOfficeId: String,
                @SerializedName("designation") val designation: String,
                @SerializedName("base_location") val baseLocation: String,
                @SerializedName("beat_plan_status") val beatPlanStatus: String,
                @SerializedName("shop_name") val shopName: String,
                @SerializedName("pending_leave") val pending_leave: Float
) : GsonWrapper()
