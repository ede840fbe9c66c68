/*
 * Lets a child report a named action upward without knowing its host.
 */
package com.lorriro.tez.helpers

/**
 * Hands an action, and an optional payload, from a dialog, view or fragment back to its host.
 */
interface ActionCallback {
    fun onActionPerformed(action: String, extras: Any? = null)
}
