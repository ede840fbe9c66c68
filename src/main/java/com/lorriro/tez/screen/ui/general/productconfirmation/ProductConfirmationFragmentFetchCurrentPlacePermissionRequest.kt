/*
 * Holds a pending location permission request for a fragment, so that a rationale prompt can later
 * either continue the request or report a denial.
 */
package com.lorriro.tez.screen.ui.general.productconfirmation

import permissions.dispatcher.PermissionRequest
import java.lang.ref.WeakReference

internal class ProductConfirmationFragmentFetchCurrentPlacePermissionRequest(target: ProductConfirmationFragment) : PermissionRequest {
    /**
     * The weak reference lets the fragment be collected; once it is gone, proceed and cancel do
     * nothing.
     */
    private val weakTarget: WeakReference<ProductConfirmationFragment> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        // 14 is the dispatcher's REQUEST_FETCHCURRENTPLACE code
        target.requestPermissions(PERMISSION_FETCHCURRENTPLACE, 14)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onLocationDenied()
    }
}
