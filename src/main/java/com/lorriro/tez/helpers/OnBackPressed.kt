/*
 * Lets a host activity ask its fragment before handling back.
 */
package com.lorriro.tez.helpers

/**
 * A fragment that may take the back press itself; true means the screen may go back, false that
 * the fragment used it.
 */
interface OnBackPressed {
    fun onBackPressed(): Boolean
}
