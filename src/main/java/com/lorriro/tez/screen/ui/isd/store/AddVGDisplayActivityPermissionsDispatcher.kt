/*
 * Gates two camera actions of AddVGDisplayActivity, taking a photo and starting the barcode
 * scanner, behind the CAMERA runtime permission. Each WithPermissionCheck extension runs its
 * action at once if the permission is already held, or else asks the system for it with its own
 * request code. onRequestPermissionsResult maps that code back and resumes the matching action, so
 * it is reached only when the activity passes results into it.
 */
package com.lorriro.tez.screen.ui.isd.store

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

/**
 * Codes 3 and 4 must stay distinct, since the result handler tells the two pending actions apart
 * only by this number.
 */
private const val REQUEST_GETCAMPHOTO = 3

private val PERMISSION_GETCAMPHOTO = arrayOf("android.permission.CAMERA")

fun AddVGDisplayActivity.getCamPhotoWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_GETCAMPHOTO)) {
        getCamPhoto()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_GETCAMPHOTO, REQUEST_GETCAMPHOTO)
    }
}

private const val REQUEST_STARTBARCODESCANNER = 4

private val PERMISSION_STARTBARCODESCANNER = arrayOf("android.permission.CAMERA")

fun AddVGDisplayActivity.startBarCodeScannerWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_STARTBARCODESCANNER)) {
        startBarCodeScanner()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_STARTBARCODESCANNER, REQUEST_STARTBARCODESCANNER)
    }
}

fun AddVGDisplayActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_GETCAMPHOTO -> {
            // The action runs only if every requested permission was granted; a denial silently
            // does nothing.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                getCamPhoto()
            }
        }
        REQUEST_STARTBARCODESCANNER -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                startBarCodeScanner()
            }
        }
    }
}
