/*
 * Carries a pending camera request from the rationale dialog back to the fragment: proceed asks
 * the system for the permission, and cancel reports a denial.
 */
package com.lorriro.tez.screen.ui.general.productdatacollection

import permissions.dispatcher.PermissionRequest
import java.lang.ref.WeakReference

internal class ProductDataCollectionFragmentStartBarCodeScannerPermissionRequest(target: ProductDataCollectionFragment) : PermissionRequest {
    /**
     * A weak reference keeps a dialog-held request from holding a destroyed fragment, and once it
     * is cleared both methods do nothing.
     */
    private val weakTarget: WeakReference<ProductDataCollectionFragment> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        target.requestPermissions(PERMISSION_STARTBARCODESCANNER, REQUEST_STARTBARCODESCANNER)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onLocationDenied()
    }
}
