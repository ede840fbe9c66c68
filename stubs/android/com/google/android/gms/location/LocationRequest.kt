// Stand-in for Google Play services' LocationRequest (play-services-location, not a dependency
// here): the fused provider it configures needs the on-device Google Play services host. The app
// builds one only to describe what the location settings check must allow.
package com.google.android.gms.location

/**
 * How often and how precisely the app wants fixes. Callers write both `interval = 10000` and
 * `setInterval(10000L)`, so each value is a property (its JVM setter renamed) and a setter.
 */
class LocationRequest private constructor() {

    /** Wanted time between fixes, in milliseconds. */
    @set:JvmName("assignInterval")
    var interval: Long = 60 * 60 * 1000L

    /** Shortest time between fixes the app can take, in milliseconds. */
    @set:JvmName("assignFastestInterval")
    var fastestInterval: Long = 10 * 60 * 1000L

    /** One of the PRIORITY_ values; [PRIORITY_HIGH_ACCURACY] asks for satellite (GPS) fixes. */
    @set:JvmName("assignPriority")
    var priority: Int = PRIORITY_BALANCED_POWER_ACCURACY

    fun setInterval(millis: Long): LocationRequest = apply { interval = millis }

    fun setFastestInterval(millis: Long): LocationRequest = apply { fastestInterval = millis }

    fun setPriority(value: Int): LocationRequest = apply { priority = value }

    /**
     * PRIORITY_BALANCED_POWER_ACCURACY is internal here but public in the real class, and
     * PRIORITY_LOW_POWER and PRIORITY_NO_POWER are absent.
     */
    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100

        /** The default priority: city-block accuracy, which the network provider can give. */
        internal const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        @JvmStatic
        fun create(): LocationRequest = LocationRequest()
    }
}
