/*
 * Gates startBarCodeScanner behind the CAMERA permission on a ProspectBillingFragment. When the
 * permission is already held, the scanner starts at once; otherwise the user is either shown
 * showRationaleForLocation with a request object, or asked by the system directly with request
 * code 16. The fragment must forward the permission result to onRequestPermissionsResult, so that
 * a grant starts the scanner and a refusal is routed to either the denied or the never-ask-again
 * handler.
 */
@file:JvmName("ProspectBillingFragmentPermissionsDispatcher")

package com.lorriro.tez.screen.ui.general.prospectbilling

import android.Manifest
import permissions.dispatcher.PermissionUtils

private const val REQUEST_STARTBARCODESCANNER = 16

internal val PERMISSION_STARTBARCODESCANNER =
    arrayOf(Manifest.permission.CAMERA)

fun ProspectBillingFragment.startBarCodeScannerWithPermissionCheck() {
    requireActivity().let {
        if (PermissionUtils.hasSelfPermissions(it, *PERMISSION_STARTBARCODESCANNER)) {
            startBarCodeScanner()
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(
                    this,
                    *PERMISSION_STARTBARCODESCANNER
                )
            ) {
                showRationaleForLocation(
                    ProspectBillingFragmentStartBarCodeScannerPermissionRequest(
                        this
                    )
                )
            } else {
                requestPermissions(PERMISSION_STARTBARCODESCANNER, REQUEST_STARTBARCODESCANNER)
            }
        }

    }
}

fun ProspectBillingFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_STARTBARCODESCANNER -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                startBarCodeScanner()
            } else {
                // After a refusal, a false rationale check is treated as never-ask-again, so
                // onLocationNeverAskAgain runs instead of onLocationDenied.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(
                        this,
                        *PERMISSION_STARTBARCODESCANNER
                    )
                ) {
                    onLocationNeverAskAgain()
                } else onLocationDenied()
            }
            return
        }
    }
}
