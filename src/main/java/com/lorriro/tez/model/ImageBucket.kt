/*
 * Wraps a single Android Uri, held as imageName, in an immutable value.
 */
package com.lorriro.tez.model

import android.net.Uri

data class ImageBucket(
    val imageName: Uri
)
