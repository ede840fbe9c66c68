/*
 * Gates fetchCurrentPlace behind the fine-location permission for NewMeetingFragment. The check
 * function does one of three things: it runs the fetch at once, hands a PermissionRequest to
 * showRationaleForLocation, or asks the system with request code 13. The system's answer comes
 * back through onRequestPermissionsResult, which matches that code and then fetches, or reports
 * never-ask-again or a plain denial.
 */
@file:JvmName("NewMeetingFragmentPermissionsDispatcher")

package com.lorriro.tez.screen.ui.general.newmeeting

import permissions.dispatcher.PermissionUtils

internal const val REQUEST_FETCHCURRENTPLACE = 13
internal val PERMISSION_FETCHCURRENTPLACE = arrayOf("android.permission.ACCESS_FINE_LOCATION")

fun NewMeetingFragment.fetchCurrentPlaceWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_FETCHCURRENTPLACE)) {
        fetchCurrentPlace()
    } else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_FETCHCURRENTPLACE)) {
            showRationaleForLocation(NewMeetingFragmentFetchCurrentPlacePermissionRequest(this))
        } else {
            requestPermissions(PERMISSION_FETCHCURRENTPLACE, REQUEST_FETCHCURRENTPLACE)
        }
    }
}

fun NewMeetingFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_FETCHCURRENTPLACE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                fetchCurrentPlace()
            } else {
                // After a refusal, the absence of a rationale means the user chose not to be asked
                // again.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_FETCHCURRENTPLACE)) {
                    onLocationNeverAskAgain()
                } else {
                    onLocationDenied()
                }
            }
        }
    }
}
