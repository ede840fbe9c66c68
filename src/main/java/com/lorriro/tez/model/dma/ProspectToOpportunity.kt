/*
 * Carries a prospect-to-opportunity update: status and lost reason, stage, remark, timing, advance
 * amount, two product lists and a location, each mapped to a JSON key by Gson. It also implements
 * Parcelable so it can be passed through a Bundle or Intent. writeToParcel writes the twelve
 * fields in declaration order, the Parcel constructor reads them back in that order, and CREATOR
 * hands that constructor to Android.
 */
package com.lorriro.tez.model.dma

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.model.ProductSubCategory

/**
 * Every primary field is nullable and defaults to null. The short secondary constructor fills
 * productList from its sku argument but always leaves product and stageName null.
 */
data class ProspectToOpportunity(
    @SerializedName("opportunity_status")
    val opportunityStatus: String? = null,

    @SerializedName("opportunity_status_lost")
    val opportunityLostStatus: String? = null,

    @SerializedName("user_id")
    val userId: Int? = null,

    @SerializedName("stage_id")
    val stageId: Int? = null,

    @SerializedName("remark")
    val remark: String? = null,

    @SerializedName("tentative_time")
    val tentativeTime: String? = null,

    @SerializedName("advance_amount")
    val advanceAmount: String? = null,

    @SerializedName("productList")
    val productList: List<ProductListItem>? = null,

    @SerializedName("product")
    val product: List<ProductSubCategory>? = null,

    @SerializedName("latitude")
    val latitude: Double? = null,

    @SerializedName("longitude")
    val longitude: Double? = null,

    @SerializedName("stage_name")
    val stageName: String? = null,

    ) : Parcelable {

    /**
     * The form the opportunity screen fills; the suspect id has no field of its own.
     */
    constructor(
        mOpportunityStatus: String?, mStatusLostReason: String?, mUserID: Int?, mSelectedStage: Int?,
        mRemark: String?, mTentativeTime: String?, mAdvanceAmount: String?, mSku: List<ProductListItem>?,
        mSuspectID: String?, mLatitude: Double?, mLongitude: Double?
    ) : this(
        mOpportunityStatus, mStatusLostReason, mUserID, mSelectedStage, mRemark, mTentativeTime,
        mAdvanceAmount, mSku, null, mLatitude, mLongitude, null
    )

    // Read order must match writeToParcel
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.createTypedArrayList(ProductListItem.CREATOR),
        parcel.createTypedArrayList(ProductSubCategory.CREATOR),
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(opportunityStatus)
        parcel.writeString(opportunityLostStatus)
        // writeValue tags each value with its type, so a null Int or Double comes back as null and
        // the reader's as? cast yields null.
        parcel.writeValue(userId)
        parcel.writeValue(stageId)
        parcel.writeString(remark)
        parcel.writeString(tentativeTime)
        parcel.writeString(advanceAmount)
        // A null list is written as a length of -1, which createTypedArrayList turns back into
        // null rather than an empty list.
        parcel.writeTypedList(productList)
        parcel.writeTypedList(product)
        parcel.writeValue(latitude)
        parcel.writeValue(longitude)
        parcel.writeString(stageName)
    }

    /**
     * Zero, since no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android finds the static field it looks up when unparcelling this class.
     */
    companion object CREATOR : Parcelable.Creator<ProspectToOpportunity> {
        override fun createFromParcel(parcel: Parcel): ProspectToOpportunity {
            return ProspectToOpportunity(parcel)
        }

        /**
         * Returns an all-null array of the requested size for Parcel to fill.
         */
        override fun newArray(size: Int): Array<ProspectToOpportunity?> {
            return arrayOfNulls(size)
        }
    }
}
