/*
 * Wraps one nullable Android Uri, stored under the name fileName.
 */
package com.lorriro.tez.model

import android.net.Uri

data class FileBucket(
    val fileName: Uri?
)
