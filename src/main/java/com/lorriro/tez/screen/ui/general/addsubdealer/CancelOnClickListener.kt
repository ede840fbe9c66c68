/*
 * Dialog button handler that cancels the given request; for location this reports a denial.
 */
package com.lorriro.tez.screen.ui.general.addsubdealer

import android.content.DialogInterface

import permissions.dispatcher.PermissionRequest

class CancelOnClickListener(private val request: PermissionRequest) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        request.cancel()
    }
}
