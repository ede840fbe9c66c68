/*
 * Dialog button handler that resumes the given request; for location this asks the system for
 * permission.
 */
package com.lorriro.tez.screen.ui.general.addsubdealer

import android.content.DialogInterface

import permissions.dispatcher.PermissionRequest

class ProceedOnClickListener(private val request: PermissionRequest) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        request.proceed()
    }
}
