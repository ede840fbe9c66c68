/*
 * Gates fetching the current place on fine location permission. If it is granted, the fetch runs
 * at once; otherwise the code either shows a rationale holding a request object or asks the system
 * directly. The fragment forwards its permission result here, which fetches on grant and otherwise
 * tells never-ask-again apart from a plain denial.
 */
@file:JvmName("AddProspectFragmentPermissionsDispatcher")

package com.lorriro.tez.screen.ui.general.addprospect

import android.Manifest

import permissions.dispatcher.PermissionUtils

internal val PERMISSION_FETCHCURRENTPLACE = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

private const val REQUEST_FETCHCURRENTPLACE = 1

fun AddProspectFragment.fetchCurrentPlaceWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_FETCHCURRENTPLACE)) {
        fetchCurrentPlace()
    } else {
        // Android reports true here only after an earlier denial, so the user sees an explanation
        // before being asked again.
        if (PermissionUtils.shouldShowRequestPermissionRationale(
                this,
                *PERMISSION_FETCHCURRENTPLACE
            )
        ) {
            showRationaleForLocation(
                AddProspectFragmentFetchCurrentPlacePermissionRequest(
                    this
                )
            )
        } else {
            requestPermissions(PERMISSION_FETCHCURRENTPLACE, REQUEST_FETCHCURRENTPLACE)
        }
    }
}

fun AddProspectFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        // Any other request code falls through and is ignored.
        REQUEST_FETCHCURRENTPLACE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                fetchCurrentPlace()
            } else {
                // After a denial, a false rationale flag means the system will no longer prompt.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(
                        this,
                        *PERMISSION_FETCHCURRENTPLACE
                    )
                ) {
                    onLocationNeverAskAgain()
                } else {
                    onLocationDenied()
                }
            }
        }
    }
}
