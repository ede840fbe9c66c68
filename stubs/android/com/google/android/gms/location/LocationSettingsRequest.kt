// Stand-in for Google Play services' LocationSettingsRequest (play-services-location, not a
// dependency here), which the on-device Google Play services host checks. It only gathers the
// app's location requests for SettingsClient.checkLocationSettings.
package com.google.android.gms.location

/** The location requests whose needs the device settings must meet. */
class LocationSettingsRequest private constructor(internal val locationRequests: List<LocationRequest>) {

    class Builder {
        private val requests = mutableListOf<LocationRequest>()

        fun addLocationRequest(request: LocationRequest): Builder = apply { requests.add(request) }

        fun build(): LocationSettingsRequest = LocationSettingsRequest(requests.toList())
    }
}
