package com.lorriro.tez.util

import android.content.Context
import android.widget.Toast

/**
 * Short toast from any Context.
 */
fun Context.toast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/**
 * Short toast, for callers that hold the context as a value; a null message shows nothing.
 */
@JvmName("toastIn")
fun toast(context: Context, message: CharSequence?) {
    message?.let { context.toast(it) }
}
