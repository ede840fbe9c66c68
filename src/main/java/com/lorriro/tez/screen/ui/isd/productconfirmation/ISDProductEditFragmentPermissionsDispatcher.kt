/*
 * Runs the fragment's fetchCurrentPlace only when fine location is granted, going through a
 * rationale step or the system dialog otherwise. The dialog's answer comes back through request
 * code 11.
 */
@file:JvmName("ISDProductEditFragmentPermissionsDispatcher")

package com.lorriro.tez.screen.ui.isd.productconfirmation

import android.Manifest

import permissions.dispatcher.PermissionUtils

internal const val REQUEST_EDIT_FETCHCURRENTPLACE = 11

internal val PERMISSION_EDIT_FETCHCURRENTPLACE = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

fun ISDProductEditFragment.fetchCurrentPlaceWithPermissionCheck() {
    // If permission is already granted, fetch at once. After an earlier denial, the fragment shows
    // its rationale with a request object that can resume or cancel. Otherwise the system dialog
    // opens directly.
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_EDIT_FETCHCURRENTPLACE)) {
        fetchCurrentPlace()
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_EDIT_FETCHCURRENTPLACE)) {
        showRationaleForLocation(ISDProductEditFragmentFetchCurrentPlacePermissionRequest(this))
    } else {
        requestPermissions(PERMISSION_EDIT_FETCHCURRENTPLACE, REQUEST_EDIT_FETCHCURRENTPLACE)
    }
}

/**
 * Only REQUEST_EDIT_FETCHCURRENTPLACE is handled; any other request code is ignored.
 */
fun ISDProductEditFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_EDIT_FETCHCURRENTPLACE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                fetchCurrentPlace()
            } else {
                // After a denial, a false rationale flag means the user chose not to be asked
                // again, so the never-ask path runs instead of the plain denial.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_EDIT_FETCHCURRENTPLACE)) {
                    onLocationNeverAskAgain()
                } else {
                    onLocationDenied()
                }
            }
        }
    }
}
