/*
 * Holds one catalogue entry mapped from JSON by Gson, with every field nullable, so a missing key
 * leaves that field null.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

data class CatalogueItem(
    @SerializedName("catalog_id") val catalogId : Int?,
    @SerializedName("doc_file") val docFile : String?,
    @SerializedName("doc_url") val docUrl : String?,
    @SerializedName("doc_title") val docTitle : String?,
    @SerializedName("messages") val messages : String?,
    @SerializedName("file_type") val file_type : String?
)
