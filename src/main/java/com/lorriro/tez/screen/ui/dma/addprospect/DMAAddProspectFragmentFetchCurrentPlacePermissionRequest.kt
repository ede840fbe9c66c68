/*
 * Holds the fragment weakly so that a pending location rationale can later resume or abandon the
 * permission request: proceed asks for fine location again, and cancel reports the denial.
 */
package com.lorriro.tez.screen.ui.dma.addprospect

import java.lang.ref.WeakReference
import permissions.dispatcher.PermissionRequest

internal class DMAAddProspectFragmentFetchCurrentPlacePermissionRequest(
    target: DMAAddProspectFragment
) : PermissionRequest {
    private val weakTarget: WeakReference<DMAAddProspectFragment> = WeakReference<DMAAddProspectFragment>(target)

    override fun proceed() {
        // Does nothing if the fragment has been collected.
        val target = weakTarget.get() ?: return
        target.requestPermissions(
            PERMISSION_FETCHCURRENTPLACE,
            REQUEST_FETCHCURRENTPLACE
        )
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onLocationDenied()
    }

}
