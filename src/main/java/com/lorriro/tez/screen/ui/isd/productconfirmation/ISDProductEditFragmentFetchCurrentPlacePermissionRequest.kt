/*
 * Lets the location rationale step either resume or abandon the fine-location request for
 * ISDProductEditFragment.
 */
package com.lorriro.tez.screen.ui.isd.productconfirmation

import java.lang.ref.WeakReference

import permissions.dispatcher.PermissionRequest

internal class ISDProductEditFragmentFetchCurrentPlacePermissionRequest(target: ISDProductEditFragment) : PermissionRequest {

    /**
     * The weak reference keeps a pending rationale from holding the fragment, so proceed and
     * cancel do nothing once the fragment is gone.
     */
    private val weakTarget: WeakReference<ISDProductEditFragment> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        target.requestPermissions(PERMISSION_EDIT_FETCHCURRENTPLACE, REQUEST_EDIT_FETCHCURRENTPLACE)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onLocationDenied()
    }
}
