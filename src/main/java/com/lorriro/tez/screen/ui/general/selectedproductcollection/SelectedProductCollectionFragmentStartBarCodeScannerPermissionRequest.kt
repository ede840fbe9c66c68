/*
 * Lets a rationale continue or abandon the camera request; the weak reference keeps the fragment
 * collectable, and once it is gone both proceed and cancel do nothing.
 */
package com.lorriro.tez.screen.ui.general.selectedproductcollection

import java.lang.ref.WeakReference
import permissions.dispatcher.PermissionRequest

internal class SelectedProductCollectionFragmentStartBarCodeScannerPermissionRequest(target: SelectedProductCollectionFragment) : PermissionRequest {
    private val weakTarget: WeakReference<SelectedProductCollectionFragment> = WeakReference(target)

    override fun proceed() {
        weakTarget.get()?.requestPermissions(PERMISSION_STARTBARCODESCANNER, REQUEST_STARTBARCODESCANNER)
    }

    override fun cancel() {
        val target: SelectedProductCollectionFragment = weakTarget.get() ?: return
        target.onLocationDenied()
    }
}
