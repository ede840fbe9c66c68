/*
 * Lets a rationale prompt resume or abandon the fine-location request for a NewMeetingFragment,
 * which it holds only weakly.
 */
package com.lorriro.tez.screen.ui.general.newmeeting

import java.lang.ref.WeakReference

import permissions.dispatcher.PermissionRequest

internal class NewMeetingFragmentFetchCurrentPlacePermissionRequest(target: NewMeetingFragment) : PermissionRequest {
    private val weakTarget: WeakReference<NewMeetingFragment> = WeakReference(target)

    override fun proceed() {
        // A collected fragment makes proceed and cancel do nothing.
        val target = weakTarget.get() ?: return
        target.requestPermissions(PERMISSION_FETCHCURRENTPLACE, REQUEST_FETCHCURRENTPLACE)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onLocationDenied()
    }
}
