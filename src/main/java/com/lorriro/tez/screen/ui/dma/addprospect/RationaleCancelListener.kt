/*
 * Dialog click listener that cancels the wrapped permission request, ignoring which button was
 * pressed.
 */
package com.lorriro.tez.screen.ui.dma.addprospect

import android.content.DialogInterface
import permissions.dispatcher.PermissionRequest

internal class RationaleCancelListener(
    private val request: PermissionRequest
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        request.cancel()
    }
}
