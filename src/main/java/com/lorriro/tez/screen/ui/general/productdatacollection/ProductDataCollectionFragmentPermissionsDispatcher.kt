/*
 * Routes the camera check for the barcode scanner. It starts the scanner at once if the permission
 * is held, shows the fragment's rationale dialog when the platform asks for one, and otherwise
 * requests the permission with REQUEST_STARTBARCODESCANNER. It then sorts the result into grant,
 * plain denial or never ask again.
 */
package com.lorriro.tez.screen.ui.general.productdatacollection

import android.Manifest
import permissions.dispatcher.PermissionUtils

internal const val REQUEST_STARTBARCODESCANNER = 15

internal val PERMISSION_STARTBARCODESCANNER =
    arrayOf(Manifest.permission.CAMERA)

fun ProductDataCollectionFragment.startBarCodeScannerWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_STARTBARCODESCANNER)) {
        startBarCodeScanner()
    } else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_STARTBARCODESCANNER)) {
            // The request object lets the dialog's buttons later ask for the permission or report
            // a denial.
            showRationaleForLocation(ProductDataCollectionFragmentStartBarCodeScannerPermissionRequest(this))
        } else {
            requestPermissions(PERMISSION_STARTBARCODESCANNER, REQUEST_STARTBARCODESCANNER)
        }
    }
}

fun ProductDataCollectionFragment.onRequestPermissionsResult(
    requestCode: Int,
    grantResults: IntArray
) {
    when (requestCode) {
        REQUEST_STARTBARCODESCANNER -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                startBarCodeScanner()
            } else {
                // After a refusal, no rationale means the user chose never ask again; a rationale
                // means a plain denial.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_STARTBARCODESCANNER)) {
                    onLocationNeverAskAgain()
                } else {
                    onLocationDenied()
                }
            }
        }
    }
}
