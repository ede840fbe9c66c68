/*
 * Links a product division to a customer. JSON key business_name fills sapCustomerName and
 * division_id fills productDivision. Only productDivisionName is declared non-null.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class SubDealerProductDivisionItem (
    @SerializedName("division_name")
    val productDivisionName : String,
    @SerializedName("business_name")
    val sapCustomerName : String?,
    @SerializedName("division_id")
    val productDivision : Int?,
    @SerializedName("product_sap_customer")
    val productSapCustomer : Int?
)
