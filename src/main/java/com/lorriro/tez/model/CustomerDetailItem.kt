/*
 * Holds detail fields that Gson reads for one record; every field is nullable, so a missing key
 * leaves it null.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class CustomerDetailItem(
   @SerializedName("sap_customer_code")
   val sapCode: String? = null,
   @SerializedName(value = "business_address", alternate = ["address"])
   val businessAddress: String? = null,
   @SerializedName("office")
   val office: String? = null,
   @SerializedName(value = "mobile_number", alternate = ["mobile"])
   val mobileNumber: String? = null,
   @SerializedName(value = "business_id", alternate = ["prospect_id"])
   val businessId: Int? = null,
   @SerializedName("sales_district")
   val salesDistrict: String? = null,
   @SerializedName("email")
   val email: String? = null,
   @SerializedName(value = "pin_code", alternate = ["zip_code"])
   val pinCode: String? = null,
   @SerializedName("type_id")
   val prospectTypeId: Int? = null
)
