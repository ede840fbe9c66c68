/*
 * Shared request code, intent extra keys, action strings and retry settings, kept as compile-time
 * constants.
 */
package com.lorriro.tez.util

object Constants {
    const val REQUEST_CODE_TEZ_DEFAULT = 100

    const val INTENT_EXTRA_KEY_1 = "intent_extra_key_1"
    const val INTENT_EXTRA_KEY_2 = "intent_extra_key_2"
    const val INTENT_EXTRA_DATA = "intent_extra_data"
    const val ACTION_NEW_ORDER = "action_new_order"
    const val ACTION_VIEW = "action_view"
    const val ACTION_CREATE = "action_edit"
    const val ACTION_UPDATE = "action_update"

    const val RETRY_COUNT = 15
    const val RETRY_DELAY = 1000L
}
