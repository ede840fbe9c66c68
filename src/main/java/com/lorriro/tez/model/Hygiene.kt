/*
 * Gson-mapped, Serializable hygiene row that links a material to its product and group, with a
 * numeric value.
 */
package com.lorriro.tez.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Every property is a var, so each can be changed after parsing.
 */
data class Hygiene (
    @SerializedName("id")
    var id : Int,
    @SerializedName("material_description")
    var materialDescription : String,
    @SerializedName("product_id")
    var productId : Int,
    @SerializedName("group_id")
    var groupId : Int,
    @SerializedName("group_name")
    var groupName : String,
    @SerializedName("value")
    var value : Int

):Serializable
