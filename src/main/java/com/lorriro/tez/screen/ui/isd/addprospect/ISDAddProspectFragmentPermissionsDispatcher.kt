/*
 * Runs the location permission flow for the fragment. If the permission is already granted, it
 * fetches the place at once; if not, it either shows a rationale holding a request object or asks
 * the system directly. The fragment must forward its permission result to
 * onRequestPermissionsResult to finish the flow.
 */
@file:JvmName("ISDAddProspectFragmentPermissionsDispatcher")

package com.lorriro.tez.screen.ui.isd.addprospect

import permissions.dispatcher.PermissionUtils

private const val REQUEST_FETCHCURRENTPLACE = 9
internal val PERMISSION_FETCHCURRENTPLACE = arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)

fun ISDAddProspectFragment.fetchCurrentPlaceWithPermissionCheck() {
    val activity = requireActivity()
    when {
        PermissionUtils.hasSelfPermissions(activity, *PERMISSION_FETCHCURRENTPLACE) -> fetchCurrentPlace()
        PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_FETCHCURRENTPLACE) -> showRationaleForLocation(
            ISDAddProspectFragmentFetchCurrentPlacePermissionRequest(
                this
            )
        )
        else -> requestPermissions(PERMISSION_FETCHCURRENTPLACE, REQUEST_FETCHCURRENTPLACE)
    }
}

fun ISDAddProspectFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_FETCHCURRENTPLACE ->
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                fetchCurrentPlace()
            } else if(!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_FETCHCURRENTPLACE)){
                onLocationNeverAskAgain()
            }else{
                onLocationDenied()
            }
    }
}
