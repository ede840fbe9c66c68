// Stand-in for the Places SDK's FetchPlaceResponse (com.google.android.libraries.places; only
// unusable 6.x versions are served).
package com.google.android.libraries.places.api.net

import com.google.android.libraries.places.api.model.Place

/** The place a fetchPlace asked for, with the requested fields set. */
class FetchPlaceResponse internal constructor(val place: Place)
