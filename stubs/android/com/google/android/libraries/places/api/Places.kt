// Stand-in for the Places SDK's Places entry point (com.google.android.libraries.places; only
// unusable 6.x versions are served). The API key is taken but not used: the stand-in's clients
// answer from the device (see net.DevicePlaces), not from Google's servers.
package com.google.android.libraries.places.api

import android.content.Context
import com.google.android.libraries.places.api.net.PlacesClient

object Places {

    @Volatile
    private var initialized = false

    /** Makes [createClient] usable; once per process is enough. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun initialize(context: Context, apiKey: String) {
        initialized = true
    }

    @JvmStatic
    fun isInitialized(): Boolean = initialized

    /** A client answering from [context]'s device; throws IllegalStateException before [initialize]. */
    @JvmStatic
    fun createClient(context: Context): PlacesClient {
        check(initialized) { "Places must be initialized first" }
        return PlacesClient(context.applicationContext)
    }
}
