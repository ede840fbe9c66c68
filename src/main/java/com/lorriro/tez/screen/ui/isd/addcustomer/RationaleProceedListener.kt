/*
 * Dialog button listener that resumes the pending permission request; for the location request
 * this shows the system permission prompt.
 */
package com.lorriro.tez.screen.ui.isd.addcustomer

import android.content.DialogInterface
import permissions.dispatcher.PermissionRequest

internal class RationaleProceedListener(private val request: PermissionRequest) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        request.proceed()
    }
}
