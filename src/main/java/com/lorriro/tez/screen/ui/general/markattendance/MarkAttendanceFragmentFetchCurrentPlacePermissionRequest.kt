/*
 * Lets a location rationale prompt either re-ask for fine location or report the refusal to the
 * fragment.
 */
package com.lorriro.tez.screen.ui.general.markattendance

import java.lang.ref.WeakReference

import permissions.dispatcher.PermissionRequest

internal class MarkAttendanceFragmentFetchCurrentPlacePermissionRequest(
    target: MarkAttendanceFragment
) : PermissionRequest {
    /**
     * Weak so a pending prompt doesn't keep a gone fragment alive; proceed and cancel then do
     * nothing.
     */
    private val weakTarget: WeakReference<MarkAttendanceFragment> = WeakReference(target)

    override fun proceed() {
        val target: MarkAttendanceFragment? = weakTarget.get()
        if (target == null) return
        target.requestPermissions(PERMISSION_FETCHCURRENTPLACE, REQUEST_FETCHCURRENTPLACE)
    }

    override fun cancel() {
        val target: MarkAttendanceFragment? = weakTarget.get()
        if (target == null) return
        target.onLocationDenied()
    }
}
