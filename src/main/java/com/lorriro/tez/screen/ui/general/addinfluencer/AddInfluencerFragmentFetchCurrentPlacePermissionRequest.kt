/*
 * Holds the fragment while a location rationale is shown, and lets the rationale UI either request
 * the permission again or report a denial.
 */
package com.lorriro.tez.screen.ui.general.addinfluencer

import java.lang.ref.WeakReference
import permissions.dispatcher.PermissionRequest

internal class AddInfluencerFragmentFetchCurrentPlacePermissionRequest(target: AddInfluencerFragment) :
    PermissionRequest {
    /**
     * Because the reference is weak, a destroyed fragment is not kept alive, and proceed and
     * cancel then do nothing.
     */
    private val weakTarget: WeakReference<AddInfluencerFragment> =
        WeakReference<AddInfluencerFragment>(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        // Same request code as used by the permissions dispatcher
        target.requestPermissions(
            PERMISSION_FETCHCURRENTPLACE,
            0
        )
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onLocationDenied()
    }
}
