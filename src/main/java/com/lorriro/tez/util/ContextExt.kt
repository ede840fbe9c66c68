package com.lorriro.tez.util

import android.content.Context
import android.widget.Toast

/**
 * Short toast from any Context.
 */
fun Context.toast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
