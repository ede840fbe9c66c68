/*
 * Dialog button listener that cancels the pending permission request; for the location request
 * this reports the refusal to the fragment.
 */
package com.lorriro.tez.screen.ui.isd.addcustomer

import android.content.DialogInterface
import permissions.dispatcher.PermissionRequest

internal class RationaleCancelListener(private val request: PermissionRequest) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        request.cancel()
    }
}
