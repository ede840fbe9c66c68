// Stand-in for the Places SDK's PlaceLikelihood (com.google.android.libraries.places; only
// unusable 6.x versions are served). The Places stand-in answers one place: where the device is.
package com.google.android.libraries.places.api.model

/** A place the device may be at, as listed by findCurrentPlace. */
class PlaceLikelihood internal constructor(val place: Place)
