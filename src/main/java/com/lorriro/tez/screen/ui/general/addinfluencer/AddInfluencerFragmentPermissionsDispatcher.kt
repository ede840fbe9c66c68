/*
 * Runs fetchCurrentPlace only when fine location permission is held. Otherwise it shows a
 * rationale through a request object or asks the system directly. The result handler then fetches,
 * or reports a denial or never-ask-again.
 */
@file:JvmName("AddInfluencerFragmentPermissionsDispatcher")

package com.lorriro.tez.screen.ui.general.addinfluencer

import android.Manifest
import permissions.dispatcher.PermissionUtils

private const val REQUEST_FETCHCURRENTPLACE = 0

internal val PERMISSION_FETCHCURRENTPLACE = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

internal fun AddInfluencerFragment.fetchCurrentPlaceWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_FETCHCURRENTPLACE)) {
        fetchCurrentPlace()
    } else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_FETCHCURRENTPLACE))
        {
            showRationaleForLocation(AddInfluencerFragmentFetchCurrentPlacePermissionRequest(this))
        } else {
            this.requestPermissions(PERMISSION_FETCHCURRENTPLACE, REQUEST_FETCHCURRENTPLACE)
        }
    }
}

/**
 * Request codes other than REQUEST_FETCHCURRENTPLACE are ignored.
 */
internal fun AddInfluencerFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_FETCHCURRENTPLACE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                fetchCurrentPlace()
            } else {
                // After a denial, Android returns no rationale only when the user chose not to be
                // asked again, so this separates a permanent refusal from a plain one.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_FETCHCURRENTPLACE))
                {
                    onLocationNeverAskAgain()
                } else {
                    onLocationDenied()
                }
            }
        }
    }
}
