/*
 * Wraps an AddSubDealerFragment so the rationale dialog can later resume or abandon the location
 * request, without the pending request keeping the fragment alive.
 */
package com.lorriro.tez.screen.ui.general.addsubdealer

import java.lang.ref.WeakReference

import permissions.dispatcher.PermissionRequest

internal class AddSubDealerFragmentFetchCurrentPlacePermissionRequest(target: AddSubDealerFragment) : PermissionRequest {
    private val weakTarget: WeakReference<AddSubDealerFragment> = WeakReference(target)

    override fun proceed() {
        // Does nothing if the fragment has already been collected.
        val target = weakTarget.get() ?: return
        target.requestPermissions(PERMISSION_FETCHCURRENTPLACE, REQUEST_FETCHCURRENTPLACE)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onLocationDenied()
    }
}
