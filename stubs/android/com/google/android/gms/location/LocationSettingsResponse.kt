// Stand-in for Google Play services' LocationSettingsResponse (play-services-location, not a
// dependency here). The app only receives it as the success of checkLocationSettings.
package com.google.android.gms.location

/** The result of a passed location settings check; the app reads nothing from it. */
class LocationSettingsResponse internal constructor()
