/*
 * Wraps the fragment in a weak reference, so that when the location rationale is answered it
 * either asks for the permission again or reports a denial; once the fragment is collected, both
 * calls do nothing.
 */
package com.lorriro.tez.screen.ui.isd.addprospect

import java.lang.ref.WeakReference

import permissions.dispatcher.PermissionRequest

internal class ISDAddProspectFragmentFetchCurrentPlacePermissionRequest(
        target: ISDAddProspectFragment
) : PermissionRequest {

    private val weakTarget: WeakReference<ISDAddProspectFragment> = WeakReference(target)

    override fun proceed() {
        // Returns silently if the fragment has already been garbage-collected, so no request or
        // callback reaches a dead screen.
        val target = weakTarget.get() ?: return
        // 9 is the location permission request code
        target.requestPermissions(PERMISSION_FETCHCURRENTPLACE, 9)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onLocationDenied()
    }
}
