/*
 * Response holding a "profile_image" string; its inherited status starts empty with code zero.
 */
package com.lorriro.tez.data.response

import com.google.gson.annotations.SerializedName

open class ImageUpload(@SerializedName("profile_image") val profileImage: String) : RemoteStatus("", 0)
