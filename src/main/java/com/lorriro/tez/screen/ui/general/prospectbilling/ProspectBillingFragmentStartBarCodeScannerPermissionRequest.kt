package com.lorriro.tez.screen.ui.general.prospectbilling

import permissions.dispatcher.PermissionRequest
import java.lang.ref.WeakReference

/**
 * Handed to showRationaleForLocation so the rationale UI can either re-issue the CAMERA request
 * with code 16 through proceed or report a denial through cancel. The fragment is held weakly, so
 * both methods do nothing once it has been collected.
 */
internal class ProspectBillingFragmentStartBarCodeScannerPermissionRequest(target: ProspectBillingFragment) :
    PermissionRequest {
    private val weakTarget: WeakReference<ProspectBillingFragment> = WeakReference(target)

    override fun proceed() {
        val target = weakTarget.get() ?: return
        // Same request code as the barcode scanner permission check
        target.requestPermissions(
            PERMISSION_STARTBARCODESCANNER,
            16
        )
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.onLocationDenied()
    }
}
