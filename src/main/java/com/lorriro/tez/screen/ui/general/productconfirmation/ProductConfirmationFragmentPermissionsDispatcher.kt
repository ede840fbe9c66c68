/*
 * Runs fetchCurrentPlace only once fine location permission is held. If the permission is missing,
 * the fragment either shows a rationale that carries a resumable request or asks the system
 * directly. The result callback handles only request code 14 and splits a refusal into a plain
 * denial or a never-ask-again case.
 */
@file:JvmName("ProductConfirmationFragmentPermissionsDispatcher")

package com.lorriro.tez.screen.ui.general.productconfirmation

import permissions.dispatcher.PermissionUtils

private const val REQUEST_FETCHCURRENTPLACE = 14
internal val PERMISSION_FETCHCURRENTPLACE = arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)

internal fun ProductConfirmationFragment.fetchCurrentPlaceWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_FETCHCURRENTPLACE)) {
        fetchCurrentPlace()
    } else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_FETCHCURRENTPLACE)) {
            showRationaleForLocation(ProductConfirmationFragmentFetchCurrentPlacePermissionRequest(this))
        } else {
            requestPermissions(PERMISSION_FETCHCURRENTPLACE, REQUEST_FETCHCURRENTPLACE)
        }
    }
}

internal fun ProductConfirmationFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_FETCHCURRENTPLACE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                fetchCurrentPlace()
            } else {
                // After a refusal, a true rationale flag means the user can still be asked again.
                // A false flag means further prompts are suppressed, so the never-ask-again
                // handler runs.
                if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_FETCHCURRENTPLACE)) {
                    onLocationDenied()
                } else {
                    onLocationNeverAskAgain()
                }
            }
        }
    }
}
