/*
 * Gates fetchCurrentPlace behind the fine-location permission. The check function runs the fetch
 * at once if the permission is granted. If the user refused before, it shows a rationale whose
 * request can retry or cancel; otherwise it asks the system directly. The result handler sends the
 * answer to the fetch, to never-ask-again, or to denied.
 */
@file:JvmName("MarkAttendanceFragmentPermissionsDispatcher")

package com.lorriro.tez.screen.ui.general.markattendance

import permissions.dispatcher.PermissionUtils

/**
 * Request code matched in onRequestPermissionsResult; the rationale's proceed asks with this same
 * code.
 */
internal const val REQUEST_FETCHCURRENTPLACE = 12

internal val PERMISSION_FETCHCURRENTPLACE = arrayOf("android.permission.ACCESS_FINE_LOCATION")

internal fun MarkAttendanceFragment.fetchCurrentPlaceWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this.requireActivity(), *PERMISSION_FETCHCURRENTPLACE)) {
        fetchCurrentPlace()
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_FETCHCURRENTPLACE)) {
        showRationaleForLocation(MarkAttendanceFragmentFetchCurrentPlacePermissionRequest(this))
    } else {
        requestPermissions(PERMISSION_FETCHCURRENTPLACE, REQUEST_FETCHCURRENTPLACE)
    }
}

internal fun MarkAttendanceFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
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
    }
}
