/*
 * Dialog click listener that cancels the wrapped permission request, whatever button or dialog
 * fired it.
 */
package com.lorriro.tez.screen.ui.general.addprospect

import android.content.DialogInterface

import permissions.dispatcher.PermissionRequest

internal class RationaleCancelListener(private val request: PermissionRequest) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        request.cancel()
    }
}
