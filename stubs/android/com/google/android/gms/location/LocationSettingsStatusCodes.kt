// Stand-in for Google Play services' LocationSettingsStatusCodes (play-services-location, not a
// dependency here): the status codes a failed location settings check carries, with their public
// values.
package com.google.android.gms.location

import com.google.android.gms.common.api.CommonStatusCodes

object LocationSettingsStatusCodes {
    /** The user could fix the settings through a resolution dialog (not offered by the stand-in). */
    const val RESOLUTION_REQUIRED = CommonStatusCodes.RESOLUTION_REQUIRED

    /** The settings do not meet the request and cannot be fixed from the app. */
    const val SETTINGS_CHANGE_UNAVAILABLE = 8502
}
