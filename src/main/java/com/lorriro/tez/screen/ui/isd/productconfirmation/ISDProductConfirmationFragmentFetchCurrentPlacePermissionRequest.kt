/*
 * Lets the rationale UI continue or abandon the fragment's location permission request, holding
 * the fragment only weakly so a destroyed one is skipped.
 */
package com.lorriro.tez.screen.ui.isd.productconfirmation

import java.lang.ref.WeakReference

import permissions.dispatcher.PermissionRequest

internal class ISDProductConfirmationFragmentFetchCurrentPlacePermissionRequest(target: ISDProductConfirmationFragment) :
    PermissionRequest {
    private val weakTarget: WeakReference<ISDProductConfirmationFragment> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        // Uses request code 10, the value the dispatcher matches in onRequestPermissionsResult.
        target.requestPermissions(PERMISSION_FETCHCURRENTPLACE, 10)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onLocationDenied()
    }

}
