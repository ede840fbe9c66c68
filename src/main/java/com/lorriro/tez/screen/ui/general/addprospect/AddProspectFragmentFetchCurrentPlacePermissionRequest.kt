/*
 * Lets a rationale dialog resume or cancel the location permission request through a weak fragment
 * reference, doing nothing once the fragment is gone.
 */
package com.lorriro.tez.screen.ui.general.addprospect

import java.lang.ref.WeakReference

import permissions.dispatcher.PermissionRequest

internal class AddProspectFragmentFetchCurrentPlacePermissionRequest(target: AddProspectFragment) :
    PermissionRequest {
    private val weakTarget: WeakReference<AddProspectFragment> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        // Code 1 equals REQUEST_FETCHCURRENTPLACE, so the result reaches the fetch branch.
        target.requestPermissions(PERMISSION_FETCHCURRENTPLACE, 1)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onLocationDenied()
    }

}
