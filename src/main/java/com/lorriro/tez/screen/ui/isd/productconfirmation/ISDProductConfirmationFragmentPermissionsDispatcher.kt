/*
 * Routes the fragment's fine-location request: the check fetches at once if granted, shows a
 * rationale if the system asks for one, and otherwise requests the permission; the result handler
 * then fetches or reports a denial or never-ask-again.
 */
@file:JvmName("ISDProductConfirmationFragmentPermissionsDispatcher")

package com.lorriro.tez.screen.ui.isd.productconfirmation

import android.Manifest

import permissions.dispatcher.PermissionUtils

/**
 * Equals the literal 10 used by the permission request object, so results from both the direct and
 * the rationale path reach the branch below.
 */
private const val REQUEST_FETCHCURRENTPLACE = 10

internal val PERMISSION_FETCHCURRENTPLACE = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

/**
  * Calls the appropriate target method depending on the permission grant state.
*/
fun ISDProductConfirmationFragment.fetchCurrentPlaceWithPermissionCheck() {
   val target = this
   when {
       PermissionUtils.hasSelfPermissions(target.requireActivity(), *PERMISSION_FETCHCURRENTPLACE) -> target.fetchCurrentPlace()
       PermissionUtils.shouldShowRequestPermissionRationale(target, *PERMISSION_FETCHCURRENTPLACE) -> target.showRationaleForLocation(ISDProductConfirmationFragmentFetchCurrentPlacePermissionRequest(target))
       else -> target.requestPermissions(PERMISSION_FETCHCURRENTPLACE, REQUEST_FETCHCURRENTPLACE)
    }
}

/**
  * Calls the appropriate target method depending on the permission grant state.
*/
fun ISDProductConfirmationFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
  val target = this
  when (requestCode) {
    REQUEST_FETCHCURRENTPLACE -> {
           if (PermissionUtils.verifyPermissions(*grantResults)) {
              target.fetchCurrentPlace()
        } else {
               // After a denial, no rationale being offered means the user chose never ask again;
               // otherwise it is an ordinary denial.
               if(!PermissionUtils.shouldShowRequestPermissionRationale(target, *PERMISSION_FETCHCURRENTPLACE)) {
                   target.onLocationNeverAskAgain();
               } else {
                   target.onLocationDenied();
               }
        }
     }
  }
}
