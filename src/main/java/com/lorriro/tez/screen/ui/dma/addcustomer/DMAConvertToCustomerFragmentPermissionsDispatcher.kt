/*
 * Gates fetchCurrentPlace behind the fine-location permission. The check function runs it at once,
 * shows a rationale, or asks the system, and the result handler routes the system's answer back to
 * the fragment. Both use the request code and permission array defined here.
 */
package com.lorriro.tez.screen.ui.dma.addcustomer

import permissions.dispatcher.PermissionUtils

internal const val REQUEST_FETCHCURRENTPLACE = 6

internal val PERMISSION_FETCHCURRENTPLACE = arrayOf("android.permission.ACCESS_FINE_LOCATION")

fun DMAConvertToCustomerFragment.fetchCurrentPlaceWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_FETCHCURRENTPLACE)) {
        fetchCurrentPlace()
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_FETCHCURRENTPLACE)) {
        showRationaleForLocation(DMAConvertToCustomerFragmentFetchCurrentPlacePermissionRequest(this))
    } else {
        requestPermissions(PERMISSION_FETCHCURRENTPLACE, REQUEST_FETCHCURRENTPLACE)
    }
}


fun DMAConvertToCustomerFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_FETCHCURRENTPLACE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                fetchCurrentPlace()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_FETCHCURRENTPLACE)) {
                onLocationNeverAskAgain()
            } else {
                onLocationDenied()
            }
        }
        else -> {
        }
    }
}
