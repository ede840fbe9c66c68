/*
 * Resumes or abandons the location permission request after the rationale is shown. It holds the
 * fragment only weakly so it does not keep a destroyed fragment alive, and both methods do nothing
 * once the fragment is gone.
 */
package com.lorriro.tez.screen.ui.isd.addcustomer

import java.lang.ref.WeakReference
import permissions.dispatcher.PermissionRequest

internal class ISDAddCustomerFragmentFetchCurrentPlacePermissionRequest(target: ISDAddCustomerFragment) : PermissionRequest {
    private val weakTarget: WeakReference<ISDAddCustomerFragment> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        // 8 is the location permission request code
        target.requestPermissions(PERMISSION_FETCHCURRENTPLACE, 8)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onLocationDenied()
    }
}
