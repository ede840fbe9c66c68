/*
 * Gates the barcode scanner on camera permission. startBarCodeScannerWithPermissionCheck starts
 * the scanner at once when the permission is held, shows a rationale carrying a request object, or
 * asks the system with code 17. onRequestPermissionsResult then routes that code's answer to the
 * scanner or to a denial handler.
 */
@file:JvmName("SelectedProductCollectionFragmentPermissionsDispatcher")

package com.lorriro.tez.screen.ui.general.selectedproductcollection

import android.Manifest
import permissions.dispatcher.PermissionUtils

internal const val REQUEST_STARTBARCODESCANNER = 17

internal val PERMISSION_STARTBARCODESCANNER = arrayOf(Manifest.permission.CAMERA)

fun SelectedProductCollectionFragment.startBarCodeScannerWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_STARTBARCODESCANNER)) {
        startBarCodeScanner()
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_STARTBARCODESCANNER)) {
        showRationaleForLocation(SelectedProductCollectionFragmentStartBarCodeScannerPermissionRequest(this))
    } else {
        requestPermissions(PERMISSION_STARTBARCODESCANNER, REQUEST_STARTBARCODESCANNER)
    }
}

/**
 * Being an extension function rather than an override, it runs only when the fragment's own result
 * callback passes the code and grants on.
 */
fun SelectedProductCollectionFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_STARTBARCODESCANNER -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                startBarCodeScanner()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_STARTBARCODESCANNER)) {
                    onLocationNeverAskAgain()
                } else {
                    onLocationDenied()
                }
            }
        }
    }
}
