/*
 * Gates fetchCurrentPlace behind fine location permission. The check function runs it at once if
 * the permission is granted. Otherwise it shows a rationale with a resumable request, or asks the
 * system directly. The result handler then finishes the flow.
 */
@file:JvmName("AddSubDealerFragmentPermissionsDispatcher")

package com.lorriro.tez.screen.ui.general.addsubdealer

import android.Manifest

import permissions.dispatcher.PermissionUtils

internal const val REQUEST_FETCHCURRENTPLACE = 2

internal val PERMISSION_FETCHCURRENTPLACE = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

fun AddSubDealerFragment.fetchCurrentPlaceWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_FETCHCURRENTPLACE)) {
        fetchCurrentPlace()
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_FETCHCURRENTPLACE)) {
        showRationaleForLocation(AddSubDealerFragmentFetchCurrentPlacePermissionRequest(this))
    } else {
        requestPermissions(PERMISSION_FETCHCURRENTPLACE, REQUEST_FETCHCURRENTPLACE)
    }
}

/**
 * The fragment must forward its own permission result here. Request codes other than
 * REQUEST_FETCHCURRENTPLACE are ignored.
 */
fun AddSubDealerFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_FETCHCURRENTPLACE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                fetchCurrentPlace()
            } else {
                // After a refusal, a false rationale flag means the user chose never to ask again.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_FETCHCURRENTPLACE)) {
                    onLocationNeverAskAgain()
                } else {
                    onLocationDenied()
                }
            }
        }
    }
}
