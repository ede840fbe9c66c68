/*
 * Dialog click listener that lets the wrapped permission request proceed, ignoring which button
 * was pressed.
 */
package com.lorriro.tez.screen.ui.dma.addprospect

import android.content.DialogInterface
import permissions.dispatcher.PermissionRequest

internal class RationaleProceedListener(
    private val request: PermissionRequest
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        request.proceed()
    }
}
