// Stand-in for Google Play services' LocationServices entry point (play-services-location, not a
// dependency here), whose clients need the on-device Google Play services host, which does not run
// under Robolectric. Only the settings client is called.
package com.google.android.gms.location

import android.content.Context

object LocationServices {

    @JvmStatic
    fun getSettingsClient(context: Context): SettingsClient = SettingsClient(context.applicationContext)
}
