// Stand-in for the Places SDK's FindCurrentPlaceResponse (com.google.android.libraries.places;
// only unusable 6.x versions are served).
package com.google.android.libraries.places.api.net

import com.google.android.libraries.places.api.model.PlaceLikelihood

/** The places the device may be at, most likely first (the stand-in lists one). */
class FindCurrentPlaceResponse internal constructor(val placeLikelihoods: List<PlaceLikelihood>)
