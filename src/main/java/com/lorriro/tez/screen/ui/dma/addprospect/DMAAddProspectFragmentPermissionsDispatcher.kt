/*
 * Gates fetchCurrentPlace behind the fine-location permission for the add-prospect fragment. The
 * check either fetches at once, shows a rationale carrying a request object that can later proceed
 * or cancel, or asks the system directly. The result handler then fetches on a grant or reports
 * the denial.
 */
@file:JvmName("DMAAddProspectFragmentPermissionsDispatcher")

package com.lorriro.tez.screen.ui.dma.addprospect

import permissions.dispatcher.PermissionUtils

/**
 * Request code that ties the system's permission result back to the branch in
 * onRequestPermissionsResult.
 */
internal const val REQUEST_FETCHCURRENTPLACE = 5
internal val PERMISSION_FETCHCURRENTPLACE = arrayOf("android.permission.ACCESS_FINE_LOCATION")

fun DMAAddProspectFragment.fetchCurrentPlaceWithPermissionCheck() {
    val requireActivity = requireActivity()
    if (PermissionUtils.hasSelfPermissions(requireActivity, *PERMISSION_FETCHCURRENTPLACE)) {
        fetchCurrentPlace()
    } else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(
                this,
                *PERMISSION_FETCHCURRENTPLACE
            )
        ) {
            showRationaleForLocation(
                DMAAddProspectFragmentFetchCurrentPlacePermissionRequest(
                    this
                )
            )
        } else {
            requestPermissions(PERMISSION_FETCHCURRENTPLACE,
                REQUEST_FETCHCURRENTPLACE
            )
        }
    }
}

fun DMAAddProspectFragment.onRequestPermissionsResult(
    requestCode: Int,
    grantResults: IntArray
) {
    when (requestCode) {
        REQUEST_FETCHCURRENTPLACE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                fetchCurrentPlace()
            } else {
                // After a refusal, no rationale means the user chose not to be asked again, so
                // that case is reported separately.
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
