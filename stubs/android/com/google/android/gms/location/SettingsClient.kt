// Stand-in for Google Play services' SettingsClient (play-services-location, not a dependency
// here), which asks the on-device Google Play services host. This one reads Android's own
// LocationManager instead.
package com.google.android.gms.location

import android.content.Context
import android.location.LocationManager
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class SettingsClient internal constructor(private val context: Context) {

    /**
     * Succeeds when the device's location providers can serve [request]: the GPS provider must be
     * on when any request asks for [LocationRequest.PRIORITY_HIGH_ACCURACY] (or when there is no
     * request at all); otherwise GPS or network will do. Fails with an [ApiException] of
     * [LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE]: the stand-in has no resolution
     * dialog, so the user turns location on in the system settings.
     */
    fun checkLocationSettings(request: LocationSettingsRequest?): Task<LocationSettingsResponse> {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        val requests = request?.locationRequests.orEmpty()
        val needsGps = requests.isEmpty() ||
                requests.any { it.priority == LocationRequest.PRIORITY_HIGH_ACCURACY }
        val satisfied = when {
            manager == null -> false
            needsGps -> manager.isEnabled(LocationManager.GPS_PROVIDER)
            else -> manager.isEnabled(LocationManager.GPS_PROVIDER) ||
                    manager.isEnabled(LocationManager.NETWORK_PROVIDER)
        }
        if (satisfied) {
            // The task is already complete when returned, whereas the real check answers later,
            // from the Play services host.
            return Tasks.forResult(LocationSettingsResponse())
        }
        val missing = if (needsGps) "GPS location" else "location"
        return Tasks.forException(ApiException(Status(
                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE,
                "$missing is turned off; turn it on in the device settings")))
    }

    private fun LocationManager.isEnabled(provider: String): Boolean =
            try {
                isProviderEnabled(provider)
            } catch (e: IllegalArgumentException) {
                false // the device has no such provider
            }
}
