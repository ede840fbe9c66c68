package com.lorriro.tez.helpers

/**
 * A fragment that may take the back press itself; true means it was handled.
 */
interface OnBackPressed {
    fun onBackPressed(): Boolean
}
