/*
 * Gates fetchCurrentPlace behind the fine location permission. With the permission held it runs at
 * once; otherwise it shows a rationale or requests the permission. The matching result handler
 * then fetches the place on a grant, or picks the denied or never-ask-again callback.
 */
package com.lorriro.tez.screen.ui.dma.addopportunity

import android.Manifest

import permissions.dispatcher.PermissionUtils

/**
 * The result handler matches on this code, so it must stay equal to the one passed to
 * requestPermissions.
 */
internal const val REQUEST_FETCHCURRENTPLACE = 7

internal val PERMISSION_FETCHCURRENTPLACE = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

fun DMAConvertToOpportunityFragment.fetchCurrentPlaceWithPermissionCheck() {
	if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_FETCHCURRENTPLACE)) {
			fetchCurrentPlace()
	} else {
		if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_FETCHCURRENTPLACE)) {
			showRationaleForLocation(DMAConvertToOpportunityFragmentFetchCurrentPlacePermissionRequest(this))
		} else {
			requestPermissions(PERMISSION_FETCHCURRENTPLACE, REQUEST_FETCHCURRENTPLACE)
		}
	}
}

fun DMAConvertToOpportunityFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
	when (requestCode) {
		REQUEST_FETCHCURRENTPLACE -> {
			if (PermissionUtils.verifyPermissions(*grantResults)) {
					fetchCurrentPlace()
			} else {
				// After a refusal, a false rationale flag means the user blocked further prompts.
				// It is treated as never-ask-again rather than a plain denial.
				if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_FETCHCURRENTPLACE)) {
					onLocationNeverAskAgain()
				} else {
					onLocationDenied()
				}
			}
		}
	}
}
