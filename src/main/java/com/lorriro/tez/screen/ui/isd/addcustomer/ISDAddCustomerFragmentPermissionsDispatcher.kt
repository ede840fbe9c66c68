/*
 * Gates fetchCurrentPlace behind the fine location permission. If the permission is granted,
 * fetchCurrentPlaceWithPermissionCheck runs it at once. If a rationale is due, it shows the
 * fragment's rationale with a request that can be resumed, and otherwise it asks directly.
 * onRequestPermissionsResult must receive the result for request code 8, and then it either
 * fetches or reports the refusal.
 */
@file:JvmName("ISDAddCustomerFragmentPermissionsDispatcher")

package com.lorriro.tez.screen.ui.isd.addcustomer

import permissions.dispatcher.PermissionUtils

private const val REQUEST_FETCHCURRENTPLACE = 8

internal val PERMISSION_FETCHCURRENTPLACE = arrayOf("android.permission.ACCESS_FINE_LOCATION")

fun ISDAddCustomerFragment.fetchCurrentPlaceWithPermissionCheck() {
    val context = this.requireActivity()
    if (PermissionUtils.hasSelfPermissions(context, *PERMISSION_FETCHCURRENTPLACE)) {
        fetchCurrentPlace()
    } else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_FETCHCURRENTPLACE)) {
            showRationaleForLocation(ISDAddCustomerFragmentFetchCurrentPlacePermissionRequest(this))
        } else {
            requestPermissions(PERMISSION_FETCHCURRENTPLACE, REQUEST_FETCHCURRENTPLACE)
        }
    }
}

fun ISDAddCustomerFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_FETCHCURRENTPLACE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                fetchCurrentPlace()
            } else {
                // After a refusal, a rationale that is no longer due is taken to mean the user
                // chose never to be asked again, so that case gets its own handler.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_FETCHCURRENTPLACE)) {
                    onLocationNeverAskAgain()
                } else {
                    onLocationDenied()
                }
            }
        }
    }
}
