/*
 * Dialog click listener that proceeds with the wrapped permission request, ignoring which button
 * was pressed.
 */
package com.lorriro.tez.screen.ui.general.addprospect

import android.content.DialogInterface

import permissions.dispatcher.PermissionRequest

internal class RationaleProceedListener(private val request: PermissionRequest) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        request.proceed()
    }
}
